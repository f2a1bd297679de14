package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import de.brilaro.core.log.Log;

/**
 * The future task behind {@link ListeningExecutorService}: runs a callable and calls its callbacks on
 * {@link MoreExecutors#futureThreadExecutor()} when done. A {@link ProgressCallable} is bound to it and
 * publishes its progress through it.
 */
public class ListenableFutureTask<P, V> extends FutureTask<V> implements ListenableProgressFuture<P, V> {

    private final List<FutureCallback<? super V>> mCallbacks = new ArrayList<>();
    private final List<FutureProgressCallback<P, ?>> mProgressCallbacks = new ArrayList<>();
    private volatile P mProgress;
    private boolean mDone;

    @SuppressWarnings("unchecked")
    public ListenableFutureTask(Callable<V> callable) {
        super(callable);
        if (callable instanceof ProgressCallable) {
            ((ProgressCallable<P, V>) callable).init(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListenableFuture<V> addCallback(FutureCallback<? super V> callback) {
        boolean done;
        synchronized (this) {
            done = mDone;
            if (!done) {
                mCallbacks.add(callback);
                if (callback instanceof FutureProgressCallback) {
                    mProgressCallbacks.add((FutureProgressCallback<P, ?>) callback);
                }
            }
        }
        if (done) {
            deliver(callback);
        }
        return this;
    }

    /**
     * Registers a callback that receives the progress and the result.
     */
    public ListenableFuture<V> addCallbackProgress(FutureProgressCallback<P, V> callback) {
        return addCallback(callback);
    }

    @Override
    public P getProgress() {
        return mProgress;
    }

    /**
     * Publishes a progress to the registered progress callbacks.
     */
    void setProgress(P progress) {
        mProgress = progress;
        List<FutureProgressCallback<P, ?>> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mProgressCallbacks);
        }
        for (FutureProgressCallback<P, ?> cb : callbacks) {
            try {
                cb.onProgressUpdate(progress);
            } catch (RuntimeException e) {
                Log.e(ListenableFutureTask.class, "progress callback failed", e);
            }
        }
    }

    @Override
    protected void done() {
        List<FutureCallback<? super V>> callbacks;
        synchronized (this) {
            mDone = true;
            callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
            mProgressCallbacks.clear();
        }
        for (FutureCallback<? super V> cb : callbacks) {
            deliver(cb);
        }
    }

    private void deliver(FutureCallback<? super V> callback) {
        Runnable r = () -> {
            V result;
            try {
                result = get();
            } catch (InterruptedException e) {
                // done() is only called when the outcome is set, so get() does not block
                Thread.currentThread().interrupt();
                callback.onFailure(e);
                return;
            } catch (ExecutionException | CancellationException e) {
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(result);
        };
        Runnable logged = () -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e(ListenableFutureTask.class, "future callback failed", e);
            }
        };
        try {
            MoreExecutors.futureThreadExecutor().execute(logged);
        } catch (RejectedExecutionException e) {
            // the callback executor has been shut down: call back here
            logged.run();
        }
    }
}
