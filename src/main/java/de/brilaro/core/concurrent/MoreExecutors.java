package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MoreExecutors {

    private static final ThreadPoolExecutor sFutureThreadExecutor;

    static {
        sFutureThreadExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("future-callbacks", Thread.NORM_PRIORITY));
        sFutureThreadExecutor.allowCoreThreadTimeOut(true);
    }

    private MoreExecutors() {
    }

    /**
     * The shared executor which calls the callbacks of completed futures, one after another.
     */
    public static ExecutorService futureThreadExecutor() {
        return sFutureThreadExecutor;
    }

    /**
     * @return an executor service running its tasks on the delegate and handing out {@link ListenableFuture}s
     */
    public static ListeningExecutorService listeningDecorator(ExecutorService delegate) {
        if (delegate instanceof ListeningExecutorService) {
            return (ListeningExecutorService) delegate;
        }
        return new ListeningDecorator(delegate);
    }

    private static class ListeningDecorator extends AbstractExecutorService implements ListeningExecutorService {
        private final ExecutorService mDelegate;

        ListeningDecorator(ExecutorService delegate) {
            mDelegate = delegate;
        }

        @Override
        protected <T> ListenableFutureTask<Object, T> newTaskFor(Callable<T> callable) {
            return new ListenableFutureTask<>(callable);
        }

        @Override
        protected <T> ListenableFutureTask<Object, T> newTaskFor(Runnable runnable, T value) {
            return new ListenableFutureTask<>(Executors.callable(runnable, value));
        }

        @Override
        public <T> ListenableFuture<T> submit(Callable<T> task) {
            return (ListenableFuture<T>) super.submit(task);
        }

        @Override
        public <P, T> ListenableProgressFuture<P, T> submit(ProgressCallable<P, T> task) {
            ListenableFutureTask<P, T> future = new ListenableFutureTask<>(task);
            execute(future);
            return future;
        }

        @Override
        public ListenableFuture<?> submit(Runnable task) {
            return (ListenableFuture<?>) super.submit(task);
        }

        @Override
        public <T> ListenableFuture<T> submit(Runnable task, T result) {
            return (ListenableFuture<T>) super.submit(task, result);
        }

        @Override
        public void execute(Runnable command) {
            mDelegate.execute(command);
        }

        @Override
        public void shutdown() {
            mDelegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return mDelegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return mDelegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return mDelegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return mDelegate.awaitTermination(timeout, unit);
        }
    }
}
