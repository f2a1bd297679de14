package de.brilaro.cwDfmApi;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * API provides functions for fetching available commands from remote service
 * and forwarding user defined orders.
 */
public class DfmClientApi {

	public enum Protocol {
		DOX
	};
	
	/** specify how the api was configured */
	private enum ConfigData {
		MANUELL, DNSSD_INFO
	};

	/**
	 * This records which constructor branch set the connection data, so fetchProducts knows which
	 * initialize variant to call.
	 */
	private ConfigData configUsed = ConfigData.MANUELL;
	
	/* connection data */
	private DNSSD_Info dnssdInfo = null;
	private DoxClient.Version protocolVersion = null;
	private InetAddress hostAddress = null;
	private int hostPort = -1;
	private String dfmBird = null;
	
	private String username = null;
	private String password = null;
	
	private Protocol protocol = Protocol.DOX;
	
	/** client object used to request and commit orders */
	private DoxClient doxClient;
	
	/* listeners */
	private DfmClientApiListener dfmClientApiListener = null;
	
	/* products */
	private List<DfmClientApiProduct> hostProducts = new ArrayList<DfmClientApiProduct>();
	
	/** executor service for fetching products and initializing doxClient
	 * and commiting orders */
	private final ExecutorService pool;
	
	
	private Context androidContext;

	
	/**
	 * Constructor not accessible from outside.
	 * 
	 * @param dnssdInfo
	 * @param versionMajor
	 * @param versionMinor
	 * @param versionString
	 * @param hostAddress
	 * @param hostPort
	 * @param dfmBird
	 * @param androidContext
	 * @param user
	 * @param password
	 * @param protocol
	 * @throws DfmClientApiException
	 * @throws DfmClientApiVersionConfigException
	 * @throws DfmClientApiHostConfigException
	 */
	protected DfmClientApi(DNSSD_Info dnssdInfo, int versionMajor,
			int versionMinor, String versionString, InetAddress hostAddress,
			int hostPort, String dfmBird, Context androidContext, String user,
			String password, Protocol protocol) throws DfmClientApiException, DfmClientApiVersionConfigException, DfmClientApiHostConfigException {
		
		// The pool has one thread, so fetch and commit tasks never run at the same time and run in
		// the order they were submitted.
		pool = Executors.newFixedThreadPool(1);
		
		// The context is checked before createClient, which passes it to the client factories.
		if (androidContext == null) {
			throw new DfmClientApiException("Context can not be null.");
		}
		this.androidContext = androidContext;
		
		this.username = user;
		this.password = password;

		this.dnssdInfo = dnssdInfo;

		if (protocol != null) {
			this.protocol = protocol;
		}
		
		// createClient reads protocol and dnssdInfo, so both must be assigned before this point.
		try {
			doxClient = createClient();
			if (doxClient == null) {
				throw new DfmClientApiException("Protocol not supported.");
			}
			// use Listener to forward doxClient callbacks
			doxClient.setListener(new DoxClient.Listener() {

				// Each callback reads the listener field when it fires, so a listener set after
				// construction still gets events. Events with no listener set are dropped.
				@Override
				public void progressCallback(float progress) {
					if (dfmClientApiListener != null) {
						dfmClientApiListener.onOrderProgress(progress);
					}
				}

				@Override
				public void lastUploadCallback(Bitmap lastUploadBitmap) {
					if (dfmClientApiListener != null) {
						dfmClientApiListener
								.onLastImageUploaded(lastUploadBitmap);
					}
				}

				@Override
				public void onAbort() {
					if (dfmClientApiListener != null) {
						dfmClientApiListener.onOrderAborted();
					}
				}

			});
		} catch (InvalidArgument e) {
			throw new DfmClientApiException(e);
		}

		// DNS-SD info takes precedence: host address, port, version and dfmBird are then ignored
		// and not validated.
		if (dnssdInfo != null) {
			configUsed = ConfigData.DNSSD_INFO;

			this.dnssdInfo = dnssdInfo;
		} else {
			configUsed = ConfigData.MANUELL;

			this.dfmBird = dfmBird;

			// 1-65535 is the valid TCP port range; 0 and the builder default of -1 are rejected.
			if (hostAddress != null && hostPort > 0
					&& hostPort <= 65535) {

				this.hostAddress = hostAddress;
				this.hostPort = hostPort;
					
				// The builder uses -1 for an unset major or minor, so the numeric version is used
				// only when both are set. If neither form is given, protocolVersion stays null and
				// fetchProducts initializes without an explicit version.
				if (versionMajor > -1 && versionMinor > -1) {
						
					protocolVersion = doxClient.createVersion(
							versionMajor, versionMinor);
					// A null result from createVersion is treated as an unsupported version.
					if (protocolVersion == null) {
						
						throw new DfmClientApiVersionConfigException();
						
					}
				} else if (versionString != null) {
						
					try {
						protocolVersion = doxClient.createVersion(
								versionString);
					} catch (InvalidArgument e) {
						throw new DfmClientApiVersionConfigException(e);
					}
						
					if (protocolVersion == null) {
						
						throw new DfmClientApiVersionConfigException();
						
					}
					
				}
			} else {
				// Reached only when the address is null or the port is out of range, so exactly
				// one of these two checks throws.
				if (hostAddress == null) {
					throw new DfmClientApiHostConfigException("Host Address can not be null.");
				}

				if (1 > hostPort || hostPort > 65535) {
					throw new DfmClientApiHostConfigException("Host Port not in range (1-65535).");
				}
			}
		}
	}

	/**
	 * fetch allowed commands from remote service
	 */
	public void fetchProducts() throws DfmClientApiException {

		// The work runs on the pool thread, but the caller blocks on get() below, so fetchProducts
		// is synchronous for the caller.
		FutureTask<Void> futureVoid = new FutureTask<Void>(
				new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// With no client, the task does nothing and the product list keeps its
						// previous value.
						if (doxClient != null) {
							boolean initialized = false;
							Iterator<? extends DoxClient.Product> doxProductIterator;
							// Products are collected here and published only after the whole
							// iteration, so a failure part-way through keeps the previous list.
							List<DfmClientApiProduct> tempHostProducts = 
									new ArrayList<DfmClientApiProduct>();

							switch (configUsed) {
							case MANUELL:

								try {
									// There are three initialize variants: no version and no
									// dfmBird, no version with dfmBird, or an explicit version
									// with dfmBird possibly null.
									if (protocolVersion == null) {
										if (dfmBird == null) {
											initialized = doxClient
													.initialize(hostAddress,
															hostPort);
										} else {
											initialized = doxClient
													.initialize(hostAddress,
															hostPort, dfmBird);
										}
									} else {
										initialized = doxClient.initialize(
												hostAddress, hostPort,
												protocolVersion, dfmBird);
									}
								} catch (DoxException e) {
									throw new DfmClientApiException(e);
								}

								break;

							case DNSSD_INFO:

								try {
									initialized = doxClient
											.initialize(dnssdInfo);
								} catch (DoxException e) {
									throw new DfmClientApiException(e);
								}

								break;

							default:
								throw new RuntimeException(
										"Internal Error occured, this should not happen.");
							}

							if (!initialized) {
								throw new DfmClientApiException("Could not fetch data form host.");
							} else {
								
								try {
									doxProductIterator = doxClient
											.getProductIterator();
									
									while (doxProductIterator.hasNext()) {
										DfmClientApiProduct nextProduct = 
												new DfmClientApiProduct();
										DoxClient.Product retrieveNext = doxProductIterator
												.next();

										nextProduct.setProductId(retrieveNext
												.getProductId());

										tempHostProducts.add(nextProduct);
									}
									
									// An unmodifiable view is published, so callers of getProducts
									// cannot change it.
									hostProducts = Collections.unmodifiableList(tempHostProducts);
								} catch (InvalidOperation e) {
									throw new DfmClientApiException(e);
								}
							}
						}

						return null;
					}
				});
		
		/* execute task in thread pool */
		pool.submit(futureVoid);
		
		try {
			// Exceptions thrown inside the task arrive wrapped in an ExecutionException. The
			// original exception is therefore the cause of that cause.
			futureVoid.get();
		} catch (InterruptedException e) {
			throw new DfmClientApiException(e);
		} catch (ExecutionException e) {
			throw new DfmClientApiException(e);
		}
	}
	
	/**
	 * returns the products fetched from the remote service
	 */
	public List<DfmClientApiProduct> getProducts() {

		// The list is empty until a fetch succeeds.
		return hostProducts;
	}

	/**
	 * set listener which waits for commit, abort && progress callbacks
	 * 
	 * @param listener
	 */
	public void setDfmClientApiListener(DfmClientApiListener listener) {
		dfmClientApiListener = listener;
	}

	/**
	 * commit orders
	 * 
	 * @param orders
	 * @throws DfmClientApiException
	 */
	public void commitOrders(final List<DfmClientApiOrder> orders) throws DfmClientApiException {

		if (orders == null) {
			throw new DfmClientApiException("Orders can not be null.");
		}

		boolean hasOrders = false;
		// All orders are queued on the caller's thread before any commit is submitted.
		for (DfmClientApiOrder dfmClientApiOrder : orders) {
			try {
				// An order without a product or product id is queued by file path alone.
				if (dfmClientApiOrder.getProduct() != null && dfmClientApiOrder.getProduct().getProductId() != null) {
					
					DoxClient.Product doxProduct = doxClient.getProduct(dfmClientApiOrder
							.getProduct().getProductId());
					
					if (doxProduct != null) {
						doxClient.addOrder(
								dfmClientApiOrder.getFilepath(), doxProduct);
					} else {
						doxClient.clearOrders();
						throw new DfmClientApiException("Invalid product id.");
					}
					
					
				} else {
					doxClient.addOrder(dfmClientApiOrder
							.getFilepath());
				}

				hasOrders = true;
			} catch (InvalidArgument e) {
				/*
				 * if execption is catched, something is wrong with order and no
				 * order at all should be commited
				 */
				doxClient.clearOrders();
				throw new DfmClientApiException(e);
			} catch (InvalidOperation e) {
				/*
				 * if execption is catched, something is wrong with order and no
				 * order at all should be commited
				 */
				doxClient.clearOrders();
				throw new DfmClientApiException(e);
			}
		}

		// Any failure in the loop throws, so reaching here with false means the list was empty.
		if (hasOrders) {

			// The commit runs on the pool thread and this method returns right after submitting
			// it. The outcome is reported only through the listener.
			FutureTask<Void> futureVoid = new FutureTask<Void>(
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							try {
								// Credentials are sent only when both are set; otherwise the
								// commit is made without them.
								if (username != null && password != null) {
									doxClient.commitOrders(username, password);
								} else {
									doxClient.commitOrders();
								}

								if (dfmClientApiListener != null) {
									dfmClientApiListener.onOrderFinished();
								}
							} catch (DoxException e) {
								// a failed commit is reported as aborted
								if (dfmClientApiListener != null) {
									dfmClientApiListener.onOrderAborted();
								}
							}
							return null;
						}
					});

			pool.submit(futureVoid);
		} else {
			// For an empty list, onOrderFinished fires synchronously on the caller's thread.
			if (dfmClientApiListener != null) {
				dfmClientApiListener.onOrderFinished();
			}
		}
	}
	
	/**
	 * abort the running commit
	 */
	public void abortOrders() {
		// The call goes straight to the client rather than through the pool, whose only thread may
		// be busy with the commit being aborted.
		doxClient.abort();
	}

	/**
	 * create 'raw' client implementation based on specific client implementation
	 * 
	 * @return null if no implementation is fond for the given protocol object
	 */
	private DoxClient createClient() throws InvalidArgument, DfmClientApiException {
		
		DoxClient client = null;

		// With DNS-SD info, the client is chosen by service type and protocol is ignored. An
		// exception of the factory is passed on as the cause.
		if (this.dnssdInfo != null) {
			
			try {
				client = DfmClients.createClientForService(this.dnssdInfo.getServiceType(), androidContext);
			} catch (Exception e) {
				throw new DfmClientApiException(e);
			}
			
		} else {

			switch (protocol) {
			case DOX:
				client = DoxClient.create(androidContext);
				break;

			default:
				client = null;
				break;
			}
		}

		return client;
	}
}
