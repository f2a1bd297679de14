package de.brilaro.core.concurrent;

import de.brilaro.core.collections.WeakLinkedList;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Inspired by iOS Grand Central Dispatch
 * A shared static executor - use {@link #submit(String, Callable)} or
 * {@link #submit(String, ProgressCallable)} instead of creating own executors.
 * <br/>
 * Once you launch a ListenableFuture with a background operation you should apply a <code>ListenableFuture#addCallback</code>
 *
 * After each task the {@link ThreadLocal}s of the worker thread are cleaned and the thread is renamed to its idle name.
 */
public class GCD {

    /**
     * With a SynchronousQueue nothing is buffered, so the pool rejects a task when all MAX_THREADS
     * threads are busy.
     */
    private static final int MAX_THREADS = 128;
    /**
     * We allow zero core pool size, because really when all tasks are done, we do not need more processing power.
     * However, you will loose some performance, because threads will terminate, and be recreated, when the executor
     * will be reached after a low workload for a longer time. Now to the positive side of this: when the workload
     * was heavy but randomly, you will not bottlekneck into sleeping threads.
     */
    private static final int CORE_POOL_SIZE = 0;

    private static final String THREAD_IDLE_NAME = "GCD_IDLE";

    private static final WeakLinkedList<Thread> sThreads = new WeakLinkedList<>();
    /**
     * Placed under the uppermost group, so the workers do not depend on the group of whichever
     * thread first loads this class.
     */
    private static final ThreadGroup sGCDGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "gcd");

    private static final ListeningExecutorService sGCDExecutor;

    static {
        // tasks are handed over directly to a thread, no task is queued
        BlockingQueue<Runnable> sGCDQueue = new SynchronousQueue<>();
        ThreadFactory sGCDFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(sGCDGroup, r);
                // Every worker starts with the idle name; the delegates rename it per task.
                t.setName(THREAD_IDLE_NAME);
                return t;
            }
        };

        // Idle threads exit after 120 microseconds without work. With a core size of 0, the pool
        // can shrink to no threads at all.
        sGCDExecutor = MoreExecutors.listeningDecorator(
                new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_THREADS,
                        120, TimeUnit.MICROSECONDS,
                        sGCDQueue, sGCDFactory));
    }

    public static <Progress, Result> ListenableProgressFuture<Progress, Result> submit(String name, ProgressCallable<Progress, Result> callable) {
        // Wrap the callable in our delegate object
        DelegateProgressCallable delegate = new DelegateProgressCallable(name, callable);
        // The delegate names the thread after the task and resets it afterwards.
        return sGCDExecutor.submit(delegate);
    }

    /**
     * For convenience
     *
     * @param name
     * @param callable
     * @param <Result>
     * @return
     */
    public static <Result> ListenableFuture<Result> submit(String name, Callable<Result> callable) {
        DelegateCallable<Result> delegate = new DelegateCallable<>(name, callable);
        return sGCDExecutor.submit(delegate);
    }

    public static void shutdown() {
        sGCDExecutor.shutdown();
        // Shuts down both executors; afterwards the pool accepts no new tasks.
        MoreExecutors.futureThreadExecutor().shutdown();
    }

    public static class DelegateProgressCallable<Progress, Result> extends ProgressCallable<Progress, Result> {
        private ProgressCallable<Progress, Result> delegate;
        private String name;

        public DelegateProgressCallable(String name, ProgressCallable<Progress, Result> callable) {
            this.delegate = callable;
            this.name = name;
        }

        @Override
        void init(ListenableFutureTask<Progress, Result> task) {
            // Forwards init so the wrapped callable also receives the task.
            this.delegate.init(task);
        }

        @Override
        public Result call() throws Exception {
            // The name holds only while the task runs. The finally clears thread locals and
            // restores the idle name, so nothing carries over to the next task on the reused
            // thread.
            Thread.currentThread().setName(name);
            try {
                return delegate.call();
            } finally {
                ThreadLocalHelper.cleanThreadLocals(Thread.currentThread());
                Thread.currentThread().setName(THREAD_IDLE_NAME);
            }
        }
    }

    public static class DelegateCallable<Result> implements Callable<Result> {
        private String name;
        private Callable<Result> delegate;

        public DelegateCallable(String name, Callable<Result> callable) {
            this.name = name;
            this.delegate = callable;
        }

        @Override
        public Result call() throws Exception {
            Thread.currentThread().setName(name);
            try {
                return delegate.call();
            } finally {
                ThreadLocalHelper.cleanThreadLocals(Thread.currentThread());
                Thread.currentThread().setName(THREAD_IDLE_NAME);
            }
        }
    }
}
