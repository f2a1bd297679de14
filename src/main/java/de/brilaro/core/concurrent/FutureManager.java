package de.brilaro.core.concurrent;

import java.util.concurrent.Future;

/**
 * Shows the state of futures to the user: {@link #prepare(Future)} gives a builder whose {@link
 * FutureEnvironmentBuilder#attach()} ties the future to the manager's {@link FutureManagerCallback}.
 */
public interface FutureManager {

    <V> FutureEnvironmentBuilder<V> prepare(Future<V> future);

    /**
     * Closes everything the manager shows.
     */
    void dismiss();

    /**
     * Decides about a failed future before the manager handles it.
     */
    interface FailedFutureInterceptor {
        /**
         * @return true if the failure is handled and the manager should not report it
         */
        boolean intercept(ListenableFuture<?> future, Throwable throwable);
    }

    /**
     * What a manager does for one prepared future.
     */
    interface FutureManagerCallback<V> {
        void onAttached(FutureEnvironmentBuilder<V> builder);

        void onSuccess(V result);

        void onFailure(Throwable t);

        void onProgress(Object state);

        void onCancelled(V result);

        void onErrorIntercepted(Throwable t);
    }

    /**
     * Settings of how a future is shown; {@link #attach()} starts following it. The future must be a {@link
     * ListenableFuture}.
     */
    abstract class FutureEnvironmentBuilder<V> {
        private final ListenableFuture<V> mFuture;
        private final FutureManagerCallback<V> mCallback;
        private Object mMessageObject;
        private boolean mCancelable;
        private long mProgressDelay;
        private FailedFutureInterceptor mInterceptor;
        private Runnable mTryAgainTask;
        private Runnable mCancelTask;
        private Throwable mBacktrace;

        protected FutureEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> callback) {
            mFuture = (ListenableFuture<V>) future;
            mCallback = callback;
        }

        public FutureEnvironmentBuilder<V> setMessageObject(Object message) {
            mMessageObject = message;
            return this;
        }

        public Object getMessageObject() {
            return mMessageObject;
        }

        public FutureEnvironmentBuilder<V> setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public boolean isCancelable() {
            return mCancelable;
        }

        /**
         * @param delayMillis how long the future may run before its progress is shown
         */
        public FutureEnvironmentBuilder<V> setProgressDelay(long delayMillis) {
            mProgressDelay = delayMillis;
            return this;
        }

        public long getProgressDelay() {
            return mProgressDelay;
        }

        public FutureEnvironmentBuilder<V> setThrowableInterceptor(FailedFutureInterceptor interceptor) {
            mInterceptor = interceptor;
            return this;
        }

        public FutureEnvironmentBuilder<V> setFutureFailedTryAgainTask(Runnable task) {
            mTryAgainTask = task;
            return this;
        }

        public Runnable getFutureFailedTryAgainTask() {
            return mTryAgainTask;
        }

        public FutureEnvironmentBuilder<V> setFutureFailedCancelTask(Runnable task) {
            mCancelTask = task;
            return this;
        }

        public Runnable getFutureFailedCancelTask() {
            return mCancelTask;
        }

        /**
         * Remembers the caller, so a later failure can be told together with the place that prepared it.
         */
        public FutureEnvironmentBuilder<V> backtrace() {
            mBacktrace = new Throwable("future prepared here");
            return this;
        }

        public ListenableFuture<V> getFuture() {
            return mFuture;
        }

        public boolean hasProgress() {
            return mFuture instanceof ListenableProgressFuture;
        }

        /**
         * Hands the future to the manager's callback: progress, outcome and intercepted failures.
         *
         * @return the future
         */
        public ListenableFuture<V> attach() {
            mCallback.onAttached(this);
            if (hasProgress()) {
                mFuture.addCallback(new FutureProgressCallback<Object, V>() {
                    @Override
                    public void onProgressUpdate(Object progress) {
                        mCallback.onProgress(progress);
                    }

                    @Override
                    public void onSuccess(V result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
            }
            mFuture.addCallback(new PostFutureCallback<V>() {
                @Override
                protected void onCompleted(V result) {
                    mCallback.onSuccess(result);
                }

                @Override
                protected void onCancelled(V result) {
                    mCallback.onCancelled(result);
                }

                @Override
                protected void onFailed(Throwable t) {
                    if (mBacktrace != null) {
                        t.addSuppressed(mBacktrace);
                    }
                    if (mInterceptor != null && mInterceptor.intercept(mFuture, t)) {
                        mCallback.onErrorIntercepted(t);
                    } else {
                        mCallback.onFailure(t);
                    }
                }
            });
            return mFuture;
        }
    }
}
