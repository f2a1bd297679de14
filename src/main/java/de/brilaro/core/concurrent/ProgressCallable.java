package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;

import de.brilaro.core.lang.ProgressCallback;

/**
 * A callable that publishes progress to the {@link ListenableProgressFuture} running it and can see whether that
 * future was cancelled.
 */
public abstract class ProgressCallable<P, V> implements Callable<V>, ProgressCallback<P> {

    private volatile ListenableFutureTask<P, V> mTask;

    /**
     * Binds the callable to the task that runs it.
     */
    void init(ListenableFutureTask<P, V> task) {
        mTask = task;
    }

    public void publishProgress(P progress) {
        ListenableFutureTask<P, V> task = mTask;
        if (task != null) {
            task.setProgress(progress);
        }
    }

    @Override
    public void notifyProgress(P progress) {
        publishProgress(progress);
    }

    @Override
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted() || isCancelled();
    }

    /**
     * @return true once the future running this callable was cancelled
     */
    protected boolean isCancelled() {
        ListenableFutureTask<P, V> task = mTask;
        return task != null && task.isCancelled();
    }

    @Override
    public void interrupt() {
        ListenableFutureTask<P, V> task = mTask;
        if (task != null) {
            task.cancel(true);
        }
    }
}
