package std.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import std.Environment;
import std.FeaturesLang;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;

import static std.concurrent.AsyncErr.AsyncErrType.Ignored;

/**
 * Central executor repository, according to the "code to interface" approach.
 * Thus we can decouple the runtime hooks from the semantics (based on java.util.concurrent only).
 * Simply register your custom executors here.
 *
 * @see Exec#from(java.util.concurrent.Executor)
 * @see Exec#setMainExecutor(MainHandler)
 */
public final class Exec {

	private static final int CORE_POOL_SIZE = 0;

	private static final int MAX_THREADS = Integer.MAX_VALUE;

	private static final String THREAD_IDLE_NAME = "Exec_IDLE";

	private static final String THREAD_IDLE_NAME_HEAVY = "Exec_IDLE_HEAVY";

	private static final String THREAD_IDLE_NAME_LIGHT = "Exec_IDLE_LIGHT";

	/**
	 * Main criteria to switch threads. Usually the Android or native main dispatcher thread.
	 * Intentionally, to block this is not possible
	 */
	private static MainHandler sMainHandler;

	/**
	 * Benefit of latency and throughput, so unlimited threads, but idle threads will be thrown away after
	 * 3 microseconds.
	 * Intentionally, this relies on true concurrency and can block without limitations
	 */
	private static Executor sGCDExecutor;

	/**
	 * For computation heavy tasks like SHA256 or prime detection etc.
	 * Intentionally, to block this is not possible
	 */
	private static Executor sHeavyBackground;

	/**
	 * For computation light tasks like while(board.get(x+1, y+1)) etc.
	 * Intentionally, to block this is not possible
	 */
	private static Executor sLightBackground;

	private static Executor sMainBackground;

	private static TaggedExecutorProvider sTaggedExecutorProvider;

	private static ThreadGroup sThreadGroup;

	static ExecutorServiceFactory sExecutorServiceFactory;

	private static final ScheduledExecutorService sScheduler;

	static {
		// The factory must be set before init(), which builds every pool through it. init() runs
		// while sThreadGroup is still null, but the thread factories read sThreadGroup only when a
		// thread is created, so later threads join the detected handler's group.
		Exec.setExecutorServiceFactory(null);
		Exec.init();

		sMainHandler = Exec.detectHandler();
		Lang.println("auto detected mainExecutor: {}", sMainHandler);
		// If Custom was detected, its thread group stays null until its first task creates the
		// thread, so pool threads fall back to the creating thread's group.
		sThreadGroup = sMainHandler.getThreadGroup();

		sScheduler = Executors.newScheduledThreadPool(1, runnable -> {
			Thread t = new Thread(sThreadGroup, runnable, "scheduler");
			t.setDaemon(true);
			return t;
		});
	}

	@SuppressWarnings("PMD")
	public static void setExecutorServiceFactory(ExecutorServiceFactory factory) {
		sExecutorServiceFactory = factory == null ? new ExecutorServiceFactory() {
			@Override
			public java.util.concurrent.ExecutorService create(int corePoolSize, int maximumPoolSize,
					int keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue,
					ThreadFactory threadFactory) {
				// Requested core and maximum sizes, keep-alive, unit, queue and thread factory are
				// all passed through, as they are to a custom factory passed to
				// setExecutorServiceFactory.
				return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit,
						blockingQueue, threadFactory);
			}
		} : factory;
	}

	@SuppressWarnings("PMD")
	public static void init() {
		// The SynchronousQueue holds no tasks, so each submit is handed directly to a thread. A
		// new thread is made when none is idle, and idle threads end after 3 microseconds.
		sGCDExecutor = Exec.from(sExecutorServiceFactory.create(CORE_POOL_SIZE, MAX_THREADS, 3, // NOSONAR
				TimeUnit.MICROSECONDS, new SynchronousQueue<>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						final Thread thread = new Thread(sThreadGroup, r);
						thread.setDaemon(true);
						thread.setName(THREAD_IDLE_NAME);
						return thread;
					}
				}));

		// At least 4 threads. For example, 8 processors give 7 and 2 processors give 4.
		int m = Math.max(4, Runtime.getRuntime().availableProcessors() - 1);
		sHeavyBackground = Exec.from(sExecutorServiceFactory.create(m, m, 3, // NOSONAR see above
				TimeUnit.SECONDS, new LinkedBlockingQueue<>(), n -> {
					Thread thread = new Thread(sThreadGroup, n);
					thread.setDaemon(true);
					thread.setName(THREAD_IDLE_NAME_HEAVY);
					return thread;
				}));

		// Twice the processor count. For example, 8 processors give 16.
		final int procs = Runtime.getRuntime().availableProcessors() * 2;

		sLightBackground = Exec.from(sExecutorServiceFactory.create(procs, procs, 3, // NOSONAR see above
				TimeUnit.SECONDS, new LinkedBlockingQueue<>(), n -> {
					Thread thread = new Thread(sThreadGroup, n);
					thread.setDaemon(true);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.setName(THREAD_IDLE_NAME_LIGHT);
					return thread;
				}));

		// Built with Executors directly rather than the factory, so this stays a single thread
		// running tasks one at a time in submission order, even with a custom factory.
		sMainBackground = Exec.from(Executors.newFixedThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(sThreadGroup, r);
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setName("MAIN_BACKGROUND");
				return thread;
			}
		}));

		setTaggedExecutorProvider(null);
	}

	/**
	 * Override the main executor (and handler) if a platform does not manage itself properly.
	 *
	 * @param mainHandler give the {@link std.concurrent.Exec.MainHandler} of the running platform
	 */
	public static void setMainExecutor(MainHandler mainHandler) {
		Exec.sMainHandler = mainHandler;
		// A null handler fails here. Only threads created after this call join the new group;
		// existing pool threads keep their old one.
		sThreadGroup = sMainHandler.getThreadGroup();
	}

	/**
	 * By default also protect against ThreadLocal leaks, see also {@link ThreadLocalHelper}
	 *
	 * @param exec any executor (i.e. ExecutorService, ForkJoinPool, ScheduledExecutorService, etc.)
	 * @return a valid and always non-null {@link std.concurrent.Executor}
	 * @see std.concurrent.Executor
	 */
	public static Executor from(java.util.concurrent.Executor exec) {
		return Exec.from(exec, true, true);
	}

	/**
	 * The returned Executor is never wrapped for shutdown, even for an ExecutorService, so the
	 * caller keeps responsibility for stopping it.
	 */
	public static Executor nonFinalizingFrom(java.util.concurrent.Executor exec) {
		return Exec.from(exec, true, false);
	}

	@SuppressWarnings("PMD")
	private static Executor from(final java.util.concurrent.Executor javaExecutor, final boolean
			protectAgainstThreadLocalLeaks, boolean holderThatFinalizesDelegate) {

		if (holderThatFinalizesDelegate && javaExecutor instanceof java.util.concurrent.ExecutorService) {
			//ensure that the ExecutorService gets stopped as soon as someone forgot to do that.
			return new FinalizableDelegateExectorService(new ExecutorService() {
				java.util.concurrent.ExecutorService mExec = (java.util.concurrent.ExecutorService) javaExecutor;

				@Override
				public void shutdown() {
					mExec.shutdown();
				}

				@Override
				public void shutdownNow() {
					mExec.shutdownNow();
				}

				@Override
				public Result<None, AsyncErr> submit(Runnable runnable) {
					try {
						if (protectAgainstThreadLocalLeaks && !FeaturesLang.DisableThreadLocalLeakProtection
								.isActive()) {
							mExec.execute(Exec.protectThreadLocals(runnable));
						} else {
							mExec.execute(runnable);
						}
						return Result.none();
					} catch (RejectedExecutionException e) { //may happen due to a shutdown down of this executor
						return Result.err(new AsyncErr(Ignored, e));
					}
				}
			});
		} else { //not an ExecutorService, there is no method to shutdown an arbitrary executor
			return new Executor() {
				@Override
				public Result<None, AsyncErr> submit(Runnable runnable) {
					try {
						if (protectAgainstThreadLocalLeaks && !FeaturesLang.DisableThreadLocalLeakProtection
								.isActive()) {
							javaExecutor.execute(Exec.protectThreadLocals(runnable));
						} else {
							javaExecutor.execute(runnable);
						}
						return Result.none();
					} catch (RejectedExecutionException e) { //may happen due to a shutdown down of this executor
						return Result.err(new AsyncErr(Ignored, e));
					}
				}
			};
		}
	}

	public static ExecutorService newFixedThreadPool(final int nThreads, final String name, final int priority) {
		// Threads are named "name (0)", "name (1)" and so on. Unlike the built-in pools, they are
		// not set as daemons.
		return newFixedThreadPool(nThreads, new ThreadFactory() {
			private int mNo;

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(sThreadGroup, r);
				thread.setName(name + " (" + mNo + ")");
				thread.setPriority(priority);
				mNo++;
				return thread;
			}
		});
	}

	public static ExecutorService newFixedThreadPool(final int nThreads, final ThreadFactory threadFactory) {
		ExecutorService internalExec = new ExecutorService() {
			// Core and maximum are both nThreads with a one-day keep-alive.
			java.util.concurrent.ExecutorService mService =
					sExecutorServiceFactory.create(nThreads,
							nThreads,
							1,
							TimeUnit.DAYS,
							new LinkedBlockingQueue<>(),
							threadFactory);

			@Override
			public void shutdown() {
				mService.shutdown();
			}

			@Override
			public void shutdownNow() {
				mService.shutdownNow();
			}

			@Override
			public Result<None, AsyncErr> submit(Runnable runnable) {
				try {
					// Always wraps the task for thread-local cleanup, regardless of the feature
					// flag.
					mService.execute(Exec.protectThreadLocals(runnable));
					return Result.none();
				} catch (RejectedExecutionException e) { //may happen due to a shutdown down of this executor
					return Result.err(new AsyncErr(Ignored, e));
				}
			}
		};

		return new FinalizableDelegateExectorService(internalExec);
	}

	/**
	 * @param delegate may be not null
	 * @return a repackaging executor which ignores shutdown or shutdownNow calls
	 */
	public static ExecutorService unstoppable(final Executor delegate) {
		return new ExecutorService() {
			@Override
			public Result<None, AsyncErr> submit(Runnable task) {
				return delegate.submit(task);
			}

			// Both shutdown calls are no-ops, so the delegate keeps running.
			@Override
			public void shutdown() {

			}

			@Override
			public void shutdownNow() {

			}
		};
	}

	/**
	 * Runs each task directly on the calling thread. Note that this pretends a concurrent call to be
	 * sequential, which can easily lead to deadlocks if a task waits for work of the same thread.
	 *
	 * @return an executor which runs the task synchronously
	 */
	public static Executor blocking() {
		// Exceptions thrown by the task reach the caller directly, and no thread-local cleanup is
		// applied.
		return n -> {
			n.run();
			return Result.none();
		};
	}

	public static Executor inLimitedBackground() {
		return sHeavyBackground;
	}

	public static Executor inLowPriority() {
		return sLightBackground;
	}

	public static Executor inMain() {
		return sMainHandler.getExecutor();
	}

	public static Executor inBackground() {
		return sGCDExecutor;
	}

	/**
	 * Returns the executor of the current {@link TaggedExecutorProvider} for the given tag.
	 *
	 * @param tag may be null, see the provider
	 * @return the executor returned by the provider
	 * @see std.concurrent.Executor
	 */
	public static Executor in(@Nullable String tag) {
		// The provider decides both the null-tag case and whether the result may be null.
		return sTaggedExecutorProvider.get(tag);
	}

	/**
	 * Arbitrary queues and polling/spawning algorithm are up to the implementation. If you are trapped
	 * in a deadlock-/polling situation, let this provider return a new queue/thread for that tag to breach
	 * the actual situation.
	 *
	 * @param taggedExecutorProvider the provider for the given tag, null restores the default provider which
	 *                               always returns {@link Exec#inBackground()}
	 */
	public static void setTaggedExecutorProvider(@Nullable TaggedExecutorProvider taggedExecutorProvider) {
		if (taggedExecutorProvider == null) {
			// Looked up on each call, so a later init() is reflected in the default provider.
			sTaggedExecutorProvider = s -> {
				return Exec.inBackground();
			};
		} else {
			Exec.sTaggedExecutorProvider = taggedExecutorProvider;
		}
	}

	public static Executor inMainBackground() {
		return sMainBackground;
	}

	/**
	 * @param executor                                         may be not null
	 * @param delay value greater than 0 to wait for submission of the task to the executor
	 * @param unit
	 * @return a delegating executor which proxies the tasks and await the submission to the executor
	 * with an enforced delay. The result of the submission is not forwarded to the caller of this lazy proxy.
	 */
	public static Executor post(Executor executor, long delay, TimeUnit unit) {
		return new Executor() {


			/**
			 * Schedules the submission on the global scheduler.
			 * All tasks are scheduled against one global scheduler thread, so avoid very long delays for tasks.
			 */
			@Override
			public Result<None, AsyncErr> submit(Runnable runnable) {
				// The submit runs on the single scheduler thread. A slow or blocking target
				// executor, such as blocking(), holds up every other posted task.
				Exec.sScheduler.schedule(() -> {
					Result<None, AsyncErr> res = executor.submit(runnable);

					if (res.hasErr()) {
						if (runnable instanceof Task) {
							((Task) runnable).getFuture().setException(new
									CancellationException("posted executor "+executor+" is already dead: "+res.getErr()));
						} else {
							Lang.println("cannot submit {}, the executor {} rejected: {}", runnable, executor, res.getErr());
						}
					}
				}, delay, unit);

				// Success is reported before the delay elapses. A later rejection reaches the
				// caller only through the Task's future, or otherwise only a log line.
				return Result.none();
			}
		};

	}

	/**
	 * Detects the MainHandler of the running platform, falls back to a {@link Custom} one.
	 */
	private static MainHandler detectHandler() {
		if (Environment.getJavaPlatform() == Environment.JavaPlatform.Android) {
			return new Android();
		} else { // SE

			Lang.println("detected Java SE platform");

			// Order matters: JavaFX is tried before Swing, and Custom is the fallback when neither
			// can be loaded.
			String[] handlers = new String[]{"std.concurrent.Exec$JavaFX", "std.concurrent.Exec$JavaSwing"};
			for (String h : handlers) {
				try {
					Class<?> aClass = Class.forName(h);
					Constructor<?> declaredConstructor = aClass.getDeclaredConstructor();
					// The JavaFX constructor is private, so it cannot be invoked reflectively
					// without this.
					declaredConstructor.setAccessible(true);
					MainHandler mainHandler = (MainHandler) declaredConstructor.newInstance();
					//we should trigger something to enforce the evaluation of this dynamically linked dependency

					mainHandler.getExecutor().submit(() -> {
					});
					return mainHandler;
				} catch (Exception | NoClassDefFoundError ex) { // NOSONAR fine with that
					Lang.println("handler {} is currently not supported. Reason: {}", h, ex);
				}
			}

			return new Custom();
		}
	}

	@SuppressWarnings("SynchronizeOnNonFinalField")
	public static void assertMainThread(String name) throws Panic {
		if (!isMainThread()) {
			// The name becomes the Panic message so the failing caller can be identified.
			throw new Panic(name);
		}
	}

	@SuppressWarnings("SynchronizeOnNonFinalField")
	public static void assertMainThread() throws Panic {
		assertMainThread("");
	}

	public static void assertNotMainThread() throws Panic {
		if (isMainThread()) {
			throw new Panic();
		}
	}

	public static boolean isMainThread() {
		return sMainHandler.isMainDispatchThread();
	}

	/**
	 * Fails to execute the given task if it is out of scope, unless the action is
	 * {@link WhenOutOfScope#Delay}, which forwards the task once the scope reports to be valid again.
	 * Also note that the scope will not be interrupted, if it is suddenly already retrieved during an
	 * executor->submit method call.
	 *
	 * @param executor     may be not null
	 * @param scope        may be not null
	 * @param action
	 * @return a executor which forwards, delays or rejects the task
	 */
	public static Executor inScope(final Executor executor, final WhenOutOfScope action, final Scope scope) {
		return x -> {
			if (scope.isValid()) {
				return executor.submit(x);
			}
			// Only Delay behaves differently. Interrupt, Discard and Ignore all end in the error
			// result below.
			if (action == WhenOutOfScope.Delay) {
				//this can be dangerous! - the task is kept as long as the scope does not become valid
				scope.addListener(changedScope -> {
					if (changedScope.isValid()) {
						//try again
						Result<None, AsyncErr> res = executor.submit(x);
						if (res.hasErr()) {
							Lang.println("failed to submit delayed action, expect a stall: {}", res.getErr());
							// Thrown from the listener, so it surfaces on whatever thread notifies
							// the scope change, not at the original submit.
							throw new DeadlockError("detected a possible deadlock-situation. " +
									"The executor " + executor + " rejected task execution, " +
									"triggered by scope " + scope + ". Depending tasks will never get " +
									"executed.");
						}
					}
				});
				return Result.none();
			}
			return Result.err(new AsyncErr(Ignored, "the scope " + scope + " is invalid"));
		};
	}

	public static class DeadlockError extends Error {
		public DeadlockError(String s) {
			super(s);
		}
	}

	public interface TaggedExecutorProvider {
		/**
		 * Provides the executor for the given tag. It is okay if the implementation always returns a new one
		 * to avoid dead-locks of the same context/thread.
		 */
		Executor get(@Nullable String tag);
	}


	public interface ExecutorServiceFactory {
		java.util.concurrent.ExecutorService create(int corePoolSize, int maximumPoolSize, int keepAliveTime,
				TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory);
	}

	private static Runnable protectThreadLocals(final Runnable r) {
		return () -> {
			try {
				r.run();
			} finally {
				// Runs even if the task throws, so a pooled thread never carries this task's
				// thread-locals into the next one.
				ThreadLocalHelper.cleanThreadLocals(Thread.currentThread());
			}
		};
	}

	public interface MainHandler {
		Executor getExecutor();
		ThreadGroup getThreadGroup();
		boolean isMainDispatchThread();
	}

	/**
	 * Defines the action if an explicit required scope was given to an executor but it appears that the scope
	 * is invalid on submission.
	 *
	 * @see Exec#inScope
	 */
	public enum WhenOutOfScope {
		Interrupt,
		Discard, //just drop the task
		Delay, //wait until the scope is valid and forward the task
		Ignore
	}

	public static class Android implements MainHandler {
		final Handler mHandler;
		final Executor mExec;

		public Android() {
			mHandler = new Handler(Looper.getMainLooper());

			mExec = runnable -> {
				// Handler.post returns false when the main looper is quitting, and that is
				// reported as an Ignored error.
				boolean ok = mHandler.post(runnable);

				if (!ok) {
					return Result.err(new AsyncErr(Ignored));
				}
				return Result.none();
			};
		}

		@Override
		public ThreadGroup getThreadGroup() {
			return mHandler.getLooper().getThread().getThreadGroup();
		}

		@Override
		public Executor getExecutor() {
			return mExec;
		}

		@Override
		public boolean isMainDispatchThread() {
			Looper mainLooper = Looper.getMainLooper();
			return (mainLooper.getThread() == Thread.currentThread());
		}
	}

	@SuppressWarnings("PMD")
	public static class Custom implements MainHandler {

		private Thread mThread;
		private ThreadGroup mThreadGroup;

		Executor mExec = Exec.from(Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "customMainThread");
				// mThread and mThreadGroup stay null until the first task makes the executor
				// create its thread. Before that, isMainDispatchThread is false on every thread.
				mThreadGroup = t.getThreadGroup();

				t.setDaemon(true);
				mThread = t;
				return t;
			}
		}));

		@Override
		public ThreadGroup getThreadGroup() {
			return mThreadGroup;
		}

		@Override
		public Executor getExecutor() {
			return mExec;
		}

		@Override
		public boolean isMainDispatchThread() {
			return mThread == Thread.currentThread();
		}

		/**
		 * Replaces the executor and the thread identity, but not mThreadGroup.
		 */
		public void setExecutor(Thread mainThread, Executor executor) {
			mExec = executor;
			mThread = mainThread;
		}
	}

	static class JavaSwing implements MainHandler {

		final Executor mExec;

		JavaSwing() {
			mExec = runnable -> {
				SwingUtilities.invokeLater(Exec.protectThreadLocals(runnable));
				return Result.none();
			};
		}

		@Override
		public boolean isMainDispatchThread() {
			return SwingUtilities.isEventDispatchThread();
		}

		@Override
		public Executor getExecutor() {
			return mExec;
		}

		@Override
		public ThreadGroup getThreadGroup() {
			return Thread.currentThread().getThreadGroup();
		}
	}

	static class JavaFX implements MainHandler {
		final Executor mExec;

		private JavaFX() {
			mExec = runnable -> {
				Platform.runLater(Exec.protectThreadLocals(runnable));
				return Result.none();
			};
		}

		@Override
		public boolean isMainDispatchThread() {
			return Platform.isFxApplicationThread();
		}

		@Override
		public Executor getExecutor() {
			return mExec;
		}

		@Override
		public ThreadGroup getThreadGroup() {
			return Thread.currentThread().getThreadGroup();
		}
	}
}
