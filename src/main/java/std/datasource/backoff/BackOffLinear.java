package std.datasource.backoff;

/**
 * Waits firstSleep, 2 * firstSleep, 3 * firstSleep ... for at most maxRetries retries.
 */
public class BackOffLinear implements BackOff {
    private final int mMaxRetries;
    private final long mFirstSleep;
    private int mRetries;

    public BackOffLinear(int maxRetries, long firstSleep) {
        mMaxRetries = maxRetries;
        mFirstSleep = firstSleep;
    }

    @Override
    public long nextBackOffMillis() {
        if (mRetries >= mMaxRetries) {
            return Long.MAX_VALUE;
        }
        mRetries++;
        return mFirstSleep * mRetries;
    }

    @Override
    public String toString() {
        return "BackOffLinear " + mRetries + "/" + mMaxRetries;
    }
}
