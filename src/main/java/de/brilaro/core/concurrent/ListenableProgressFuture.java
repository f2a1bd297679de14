package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} of a {@link ProgressCallable}; callbacks that are
 * {@link FutureProgressCallback}s also receive its progress.
 */
public interface ListenableProgressFuture<P, V> extends ListenableFuture<V> {

    /**
     * @return the last published progress, or null
     */
    P getProgress();
}
