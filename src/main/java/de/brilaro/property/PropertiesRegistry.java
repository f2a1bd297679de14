package de.brilaro.property;

import de.brilaro.core.json.JSONObject;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Panic;
import std.Result;
import std.Strings;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Task;

/**
 * The PropertiesRegistry holds auto properties contracts as single instances, one per name and root contract.
 * Instance modifications may be grouped by a RegistryTransaction.
 * <p>The properties in this registry enforce a single instance pattern for one root contract and name. That means,
 * that {@code Foo A = registry.get(Ownership.THREAD, Foo.class);} and
 * {@code Foo B = registry.get(Ownership.THREAD, Foo.class);} return the same reference. To get different instances
 * of the same contract use {@link #get(Ownership, String, Class)} with different names.
 * <p>There are two ownership-models:
 * <ul>
 *     <li>Thread: The property is bound to the thread which created the registry (see {@link #open(File)}).
 *     Properties can only be obtained and modified in that thread.</li>
 *     <li>Detached: not implemented.</li>
 * </ul>
 * <p>Persistence:
 * <ul>
 *     <li>Upon the first get of a name and root contract, an existing file in the registry directory is parsed
 *     into a new instance. If there is no such file or it cannot be parsed, a new auto implemented instance is
 *     used.</li>
 *     <li>Any change marks the instance as modified. Modified instances are written by {@link #sync()}. The file
 *     name is the given name, followed by "_" and the class name of the root type. The content is the string
 *     representation of the instance.</li>
 * </ul>
 */
public class PropertiesRegistry implements Destroyable {
	private       boolean     queueOwner;
	private final Executor    queue;
	private       Thread      queueThread;
	private       File        dir;
	private final Map<String, PropertyHandler> cache;

	public enum Ownership {THREAD, DETACHED_COPY}


	private PropertiesRegistry(File dir, @Nullable Executor queue) {
		// The registry creates its own single-thread pool only when no executor is passed, and
		// remembers that it owns it.
		this.queue = queue == null ? Exec.newFixedThreadPool(1, PropertiesRegistry.class.getSimpleName(), 1) : queue;
		this.queueOwner = queue == null;
		this.dir = dir;
		this.cache = new HashMap<>();
		try {
			// A failed mkdirs is only logged. The registry still works in memory, but later saves
			// fail and are logged per instance.
			Files.mkdirs(this.dir);
		} catch (Files.AccessDeniedException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to create registry storage, registry will never save properties: ", e);
		}
		// The owning thread is whichever thread runs the constructor, not the queue's thread.
		// Every get, sync and property assignment is checked against it.
		this.queueThread = Thread.currentThread();
	}


	@Override public void destroy() {
		// Only a pool this registry created is shut down. An executor passed in stays with its
		// caller.
		if (queueOwner && queue instanceof ExecutorService) {
			((ExecutorService) queue).shutdown();
		}
	}

	/**
	 * Opens a property registry which uses the main executor as its queue.
	 * @param dir the directory which is used to persist the registry
	 * @return a new registry
	 */
	public static PropertiesRegistry open(File dir) {
		return new PropertiesRegistry(dir, Exec.inMain());
	}

	/**
	 * Returns the instance of the given root contract stored under the empty name.
	 * This is the same as get(ownership, "", root);
	 * @param root the root contract of the instance of interest.
	 * @see #get(Ownership, String, Class)
	 */
	public <T> T get(Ownership ownership, Class<T> root) {
		return get(ownership, "", root);
	}

	/**
	 * Returns the instance of the given root contract stored under the given name.
	 * <p>
	 * The {@code name} parameter allows to persist multiple instances of the same contract separately under different
	 * names. The name becomes part of the file name of the persistent storage.
	 * </p><p>
	 * If the instance is not cached yet, it is read from the disk. If there is no file or it cannot be parsed, a new
	 * auto implemented instance is used. Later calls with the same name and root return the identical instance.
	 * </p>
	 * Only {@link Ownership#THREAD} is supported, which must be called from the thread of the registry.
	 * @param root the root contract of the instance of interest.
	 * @param ownership describes how the instance is obtained
	 * @return the instance owned by the registry
	 */
	public <T> T get(Ownership ownership, String name, Class<T> root) {
		switch (ownership) {
			case THREAD:
				checkThread();
				// The key is also the file name. For example, name "user" and root
				// com.example.Prefs give "user_com.example.Prefs".
				String key = getKey(name, root);
				PropertyHandler protoRoot = cache.get(key);
				if (protoRoot == null) {
					Object instance = null;
					File file = new File(dir, key);
					if (file.exists()) {
						try {
							String json = Strings.readUTF(file);
							instance = Properties.readJson(root, new JSONObject(json));
						} catch (Exception e) {
							LoggerFactory.getLogger(getClass())
							             .error("failed to parse existing file {}: {}", file, e);
						}
					}

					if (instance == null) {
						instance = Properties.autoImplement(root);
					}

					// The handler is attached as interceptor to every writable property, so any
					// assignment marks the instance as modified.
					protoRoot = createHandler(name, root, instance);
					// Caching before returning is what makes later calls with the same name and
					// root return the identical reference. The HashMap is only touched from the
					// owning thread.
					this.cache.put(key, protoRoot);
				}
				// The key contains the root's class name, so the cached instance was created for
				// this same root.
				return (T) protoRoot.rootInstance;
			default:
				throw new Panic("not implemented: " + ownership);
		}
	}

	private PropertyHandler createHandler(String name, Class<?> t, Object instance) {
		PropertyHandler propertyHandler = new PropertyHandler(name, t, instance);
		PropertySet.create(instance).each(read -> {
			if (read instanceof PropertyWrite) {
				PropertyWrite write = (PropertyWrite) read;
				write.addInterceptor(propertyHandler);
			}
			return true;
		});
		return propertyHandler;
	}

	private void checkThread() {
		if (Thread.currentThread() != queueThread) {
			throw new Panic("cannot get ownership of an object which is not used in " + queueThread + ". Calling thread is " + Thread.currentThread());
		}
	}

	private String getKey(String name, Class<?> type) {
		return name + "_" + type.getName();
	}

	/**
	 * Macht einen Schnappschuss, hält die Events an und führt die Transaktion
	 * in der Queue aus. Danach werden die Events wieder aktiviert und abgespielt.
	 * Schlägt die Transaktion fehl, wird der Schnappschuss wiederhergestellt.
	 * @param transaction die auszuführende Transaktion
	 * @param <R> der Ergebnistyp der Transaktion
	 */
	public <R>Task<R> execute(RegistryTransaction transaction) {
		return Task.create(queue, () -> {
			try {
				createSnapshot();
				disableAndCaptureEvents();
				// Only a TransactionException leads to the restore path. Any other exception
				// leaves the lambda unhandled.
				R r = transaction.run();
				enableAndReplayEvents();
				return Result.ok(r);

			} catch (TransactionException e) {
				restoreSnapshot();
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
			}
		});
	}

	private void restoreSnapshot() {
	}

	private void disableAndCaptureEvents() {
	}

	private void enableAndReplayEvents() {
	}

	private void createSnapshot() {

	}

	public void flush() {
		// sync() checks the calling thread, so the queue must run on the thread that created the
		// registry.
		Task.create(queue, () -> {
			sync();
			return Result.none();
		});

	}

	public void sync() {
		checkThread();
		// A failed save is logged and the loop goes on. The failed handler stays modified and is
		// tried again by the next sync.
		for (PropertyHandler handler : cache.values()) {
			if (handler.modified) {
				try {
					handler.save();
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).error("failed to save instance: {}", e);
				}
			}
		}
	}

	class PropertyHandler implements PropertyInterceptor {
		private final Class<?> rootType;
		private final Object   rootInstance;
		private       boolean  modified;
		private final String   key;

		public PropertyHandler(String key, Class<?> rootType, Object rootInstance) {
			this.rootInstance = rootInstance;
			this.rootType = rootType;
			this.key = key;
		}

		@Override public InterceptionResult onAssign(PropertyWrite propertyDescriptor, Object oldVal, Object newVal) {
			// Assignments from any other thread panic before the instance is marked modified.
			PropertiesRegistry.this.checkThread();
			modified = true;
			return InterceptionResult.accept(newVal);
		}

		private void save() throws IOException {
			// The field named key holds the plain name. The file name is rebuilt with getKey
			// exactly as in get, so save writes the file that get reads.
			String fileName = getKey(key, rootType);
			File f = new File(dir, fileName);
			Strings.writeUTF(f, rootInstance.toString());
			// The flag is cleared only after the write succeeded.
			modified = false;
		}
	}

	public class TransactionException extends Exception {
	}


	public interface RegistryTransaction {
		<R> R run() throws TransactionException;
	}


}
