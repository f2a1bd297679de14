package std.datasource.backoff;

/**
 * Tells how long to wait before the next retry.
 */
public interface BackOff {
    /**
     * @return the wait before the next retry in milliseconds, {@link Long#MAX_VALUE} to stop
     */
    long nextBackOffMillis();
}
