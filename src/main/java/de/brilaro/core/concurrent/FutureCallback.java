package de.brilaro.core.concurrent;

/**
 * Told when a {@link ListenableFuture} completes. A failure arrives as the {@link java.util.concurrent.ExecutionException}
 * that {@link java.util.concurrent.Future#get()} throws (the thrown exception is its cause), a cancellation as a
 * {@link java.util.concurrent.CancellationException}.
 */
public interface FutureCallback<V> {

    void onSuccess(V result);

    void onFailure(Throwable t);
}
