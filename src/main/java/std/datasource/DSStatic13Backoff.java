/*
 * Wraps data source operations in retry or throttled retry, driven by one process-wide
 * configuration that can be replaced at runtime. retry and throttleRetry read the strategy, retry
 * count, first sleep and repeatable error types from that configuration on each call and build a
 * fresh back-off object. They then delegate to a shared RetryExecutor, or to a ThrottleExecutor
 * built on it, keyed by a lock object. executeTransaction chooses between the two, per the
 * configuration, around dataSource.execute.
 */
package std.datasource;

import std.Function;
import std.Panic;
import std.Result;
import std.datasource.backoff.BackOffExponentional;
import std.datasource.backoff.BackOffLinear;
import std.datasource.backoff.BackOffPotential;
import std.datasource.backoff.RetryExecutor;
import std.datasource.backoff.ThrottleExecutor;

class DSStatic13Backoff extends DSStatic12Access {

    /**
     * Default: exponential back-off, 3 retries, a first sleep of 1000, no throttling, and only
     * ServiceUnavailable counted as repeatable.
     */
    private static DefaultBackOffConfiguration sBackOffConfiguration = new DefaultBackOffConfiguration(BackOffStrategy.BACKOFF_EXPONENTIONAL, 3, 1000, false, DSErr.DSErrType.ServiceUnavailable);
    /**
     * The replacement applies to later calls of retry, throttleRetry and executeTransaction.
     */
    public static void setBackOffConfiguration(DefaultBackOffConfiguration conf) {
        sBackOffConfiguration = conf;
    }

    public enum BackOffStrategy {
        NONE,
        BACKOFF_LINEAR,
        BACKOFF_POTENTIAL,
        BACKOFF_EXPONENTIONAL
    }
    public static final class DefaultBackOffConfiguration {
        private final BackOffStrategy strategy;
        private final int maxRetryCount;
        private final long firstSleepTime;
        private final DSErr.DSErrType[] repeatable;
        private final boolean transactionsUseThrottleRetry;


        /**
         * The repeatable varargs array is kept as passed, without copying.
         */
        public DefaultBackOffConfiguration(BackOffStrategy strategy, int maxRetryCount, long firstSleepTime, boolean transactionsUseThrottleRetry, DSErr.DSErrType... repeatable) {
            this.strategy = strategy;
            this.maxRetryCount = maxRetryCount;
            this.firstSleepTime = firstSleepTime;
            this.repeatable = repeatable;
            this.transactionsUseThrottleRetry = transactionsUseThrottleRetry;
        }
    }


    private final static RetryExecutor sRetryExecutor = new RetryExecutor();
    /**
     * Both static executors are shared by all callers; the throttle executor delegates to the same
     * RetryExecutor instance.
     */
    private final static ThrottleExecutor sThrottleExecutor = new ThrottleExecutor(sRetryExecutor);


    /**
     * NONE calls the callable exactly once. Exponential back-off receives only the retry count, so
     * firstSleepTime has no effect for it.
     */
    public static <T> Result<T, DSErr> retry(std.Callable<Result<T, DSErr>> callable) {
        final int maxRetryCount = sBackOffConfiguration.maxRetryCount;
        final long firstSleepTime = sBackOffConfiguration.firstSleepTime;
        final DSErr.DSErrType[] repeatable = sBackOffConfiguration.repeatable;

        switch (sBackOffConfiguration.strategy) {
            case NONE:
                return callable.call();
            case BACKOFF_LINEAR:
                return sRetryExecutor.retry(
                        new BackOffLinear(maxRetryCount, firstSleepTime),
                        callable,
                        repeatable);
            case BACKOFF_POTENTIAL:
                return sRetryExecutor.retry(
                        new BackOffPotential(maxRetryCount, firstSleepTime),
                        callable,
                        repeatable);
            case BACKOFF_EXPONENTIONAL:
                return sRetryExecutor.retry(
                        new BackOffExponentional(maxRetryCount),
                        callable,
                        repeatable);
        }
        // Reached only if a strategy constant has no case above.
        throw new Panic();
    }

    /**
     * Same strategy selection as retry, but the ThrottleExecutor is also given a lock object, so
     * calls passing the same lock share throttling.
     */
    public static <T> Result<T, DSErr> throttleRetry(Object lock, std.Callable<Result<T, DSErr>> callable) {
        final int maxRetryCount = sBackOffConfiguration.maxRetryCount;
        final long firstSleepTime = sBackOffConfiguration.firstSleepTime;
        final DSErr.DSErrType[] repeatable = sBackOffConfiguration.repeatable;

        switch (sBackOffConfiguration.strategy) {
            case NONE:
                return callable.call();
            case BACKOFF_LINEAR:
                return sThrottleExecutor.throttleRetry(
                        lock,
                    new BackOffLinear(maxRetryCount, firstSleepTime),
                    callable,
                    repeatable);
            case BACKOFF_POTENTIAL:
                return sThrottleExecutor.throttleRetry(
                        lock,
                    new BackOffPotential(maxRetryCount, firstSleepTime),
                    callable,
                    repeatable);
            case BACKOFF_EXPONENTIONAL:
                return sThrottleExecutor.throttleRetry(
                        lock,
                        new BackOffExponentional(maxRetryCount),
                        callable,
                        repeatable);
        }
        throw new Panic();
    }

    public static <T> Result<T, DSErr> executeTransaction(DataSource dataSource, DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> op) {
        if (sBackOffConfiguration.transactionsUseThrottleRetry) {
            // The data source's id is the lock, so throttling is shared per data source.
            return DSStatic13Backoff.throttleRetry(dataSource.getId(), () -> dataSource.execute(isolationLevel, op));
        } else {
            // Without throttling, every transaction is still retried under the configured strategy
            // when its error type is repeatable.
            return DSStatic13Backoff.retry(() -> dataSource.execute(isolationLevel, op));
        }
    }
}
