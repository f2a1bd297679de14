package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * A {@link FutureCallback} whose methods run on the Android main thread: {@link #onCompleted}, {@link #onFailed}
 * or {@link #onCancelled}, then {@link #onFinished()}.
 */
public abstract class PostFutureCallback<V> implements FutureCallback<V> {

    @Override
    public final void onSuccess(final V result) {
        HandlerFactory.runOnMain(() -> {
            try {
                onCompleted(result);
            } finally {
                onFinished();
            }
        });
    }

    @Override
    public final void onFailure(final Throwable t) {
        HandlerFactory.runOnMain(() -> {
            try {
                if (t instanceof CancellationException) {
                    onCancelled(null);
                } else {
                    onFailed(t);
                }
            } finally {
                onFinished();
            }
        });
    }

    protected void onCompleted(V result) {
    }

    protected void onFailed(Throwable t) {
    }

    protected void onCancelled(V result) {
    }

    /**
     * Called last, whatever the outcome.
     */
    public void onFinished() {
    }
}
