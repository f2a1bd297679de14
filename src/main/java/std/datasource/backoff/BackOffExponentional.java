package std.datasource.backoff;

/**
 * Waits 200, 400, 800 ... milliseconds (doubling) for at most maxRetries retries.
 */
public class BackOffExponentional implements BackOff {
    private static final long BASE_MILLIS = 100;

    private final int mMaxRetries;
    private int mRetries;

    public BackOffExponentional(int maxRetries) {
        mMaxRetries = maxRetries;
    }

    @Override
    public long nextBackOffMillis() {
        if (mRetries >= mMaxRetries) {
            return Long.MAX_VALUE;
        }
        mRetries++;
        return BASE_MILLIS << Math.min(mRetries, 30);
    }

    @Override
    public String toString() {
        return "BackOffExponentional " + mRetries + "/" + mMaxRetries;
    }
}
