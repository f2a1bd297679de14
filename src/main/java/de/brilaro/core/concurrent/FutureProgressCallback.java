package de.brilaro.core.concurrent;

/**
 * A {@link FutureCallback} that is also told about progress published by a {@link ProgressCallable}.
 */
public interface FutureProgressCallback<P, V> extends FutureCallback<V> {

    void onProgressUpdate(P progress);
}
