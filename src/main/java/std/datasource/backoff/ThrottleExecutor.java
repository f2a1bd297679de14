package std.datasource.backoff;

import java.util.concurrent.ConcurrentHashMap;

import std.Callable;
import std.Result;
import std.datasource.DSErr;

/**
 * Retries like {@link RetryExecutor}, one call at a time per lock key, so calls to a throttling
 * service do not pile up.
 */
public class ThrottleExecutor {
    private final RetryExecutor mRetryExecutor;
    private final ConcurrentHashMap<Object, Object> mLocks = new ConcurrentHashMap<>();

    public ThrottleExecutor(RetryExecutor retryExecutor) {
        mRetryExecutor = retryExecutor;
    }

    public <T> Result<T, DSErr> throttleRetry(Object lock, BackOff backOff, Callable<Result<T, DSErr>> callable, DSErr.DSErrType... retryOn) {
        Object monitor = mLocks.computeIfAbsent(lock, k -> new Object());
        synchronized (monitor) {
            return mRetryExecutor.retry(backOff, callable, retryOn);
        }
    }
}
