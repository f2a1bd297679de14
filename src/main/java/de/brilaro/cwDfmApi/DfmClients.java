package de.brilaro.cwDfmApi;

import android.content.Context;

import com.brilaro.dox.ClassFactory;
import com.brilaro.dox.DoxClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Access factory methods for the dox library. This manages the configured and
 * supported profiles for integrated services within the given context.
 * 
 */
public class DfmClients {

	/**
	 * This is filled on the first call and never reset. The context of that first call is the one
	 * used to probe the service type.
	 */
	private static List<ClientImplementation> myImplementations;

	/**
	 * Search for Implementations. Currently only the default dox client
	 * factory of the library is registered.
	 * 
	 * @param context
	 * @param clazz
	 *            The service class
	 * @return
	 */
	private static ArrayList<ClientImplementation> gatherImplementations(
			Context context, Class clazz) {
		// A failure is only logged, leaving the list empty. No service is then supported, and
		// createClientForService returns null.
		ArrayList<ClientImplementation> result = new ArrayList<ClientImplementation>();

		try {
			// create a dummy instance to resolve the supported service
			result.add(new ClientImplementation(ClassFactory.class
					.getDeclaredMethod("createDoxClient", Context.class),
					context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gathers the implementations on the first call; later calls keep the
	 * already gathered collection.
	 * 
	 * @param context
	 *            The context
	 */
	private static void initialize(Context context) {
		if (myImplementations != null) {
			return;
		}
		myImplementations = gatherImplementations(context, DoxClient.class);
	}

	/**
	 * The returned list contains all supported service profiles which can be
	 * used to create services by calling
	 * {@link #createClientForService(String, Context)}. If you know, which
	 * exactly one profile you want to support, checking the list and then
	 * calling the method does make this unneccessary (i.e. inefficient).
	 * 
	 * @param context
	 *            The Android context.
	 * @return
	 */
	public static List<String> getSupportedServices(Context context) {
		initialize(context);
		ArrayList<String> result = new ArrayList<String>();
		for (ClientImplementation impl : myImplementations) {
			result.add(impl.supportedService);
		}
		return result;
	}

	/**
	 * Tries to create the appropriate client for the given service profile.
	 * Can return null. This may throw an exception, since the resolver makes
	 * assumptions, which class implements the service creator and tries to
	 * access and use it.
	 * 
	 * @param profile
	 *            The service profile
	 * @param context
	 *            The Android context.
	 * @return null, if no implementation supports the given profile.
	 * @throws Exception
	 *             if anything passes wrong in resolution or invocation.
	 */
	public static DoxClient createClientForService(String profile,
			Context context) throws Exception {
		initialize(context);
		for (ClientImplementation impl : myImplementations) {
			// A null profile matches nothing, so the result is null.
			if (impl.supportedService.equals(profile)) {
				// Every call creates a new client through the factory method.
				return impl.create(context);
			}
		}

		return null;
	}

	/**
	 * Wraps a static factory method, which is called either without
	 * parameters or with the context.
	 */
	private static class ClientImplementation {
		Method creator;
		String supportedService;

		ClientImplementation(Method creator, String supportedService) {
			this.creator = creator;
			this.supportedService = supportedService;
		}

		ClientImplementation(Method creator, Context context)
				throws InvocationTargetException, IllegalAccessException {
			this.creator = creator;
			this.supportedService = create(context)
					.getDNSSDServiceDescriptor();
		}

		/**
		 * Creates an appropriate service.
		 * 
		 * @param context
		 *            The context with which the service should be created
		 * @return
		 * @throws InvocationTargetException
		 * @throws IllegalAccessException
		 */
		DoxClient create(Context context) throws InvocationTargetException,
				IllegalAccessException {
			// invoke receives null as the target because the factory method is static. A method
			// without parameters is called without the context.
			if (creator.getParameterTypes().length == 0)
				return (DoxClient) creator.invoke(null);
			else
				return (DoxClient) creator.invoke(null, context);
		}

	}

}
