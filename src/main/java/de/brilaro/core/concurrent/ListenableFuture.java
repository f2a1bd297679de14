package de.brilaro.core.concurrent;

import java.util.concurrent.Future;

/**
 * A future that calls back when it completes.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Registers the callback; if the future is already done it is called at once.
     *
     * @return this future
     */
    ListenableFuture<V> addCallback(FutureCallback<? super V> callback);
}
