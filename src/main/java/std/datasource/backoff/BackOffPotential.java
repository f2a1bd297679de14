package std.datasource.backoff;

/**
 * Waits firstSleep, 4 * firstSleep, 9 * firstSleep ... (the square of the retry number) for at
 * most maxRetries retries.
 */
public class BackOffPotential implements BackOff {
    private final int mMaxRetries;
    private final long mFirstSleep;
    private int mRetries;

    public BackOffPotential(int maxRetries, long firstSleep) {
        mMaxRetries = maxRetries;
        mFirstSleep = firstSleep;
    }

    @Override
    public long nextBackOffMillis() {
        if (mRetries >= mMaxRetries) {
            return Long.MAX_VALUE;
        }
        mRetries++;
        return mFirstSleep * mRetries * mRetries;
    }

    @Override
    public String toString() {
        return "BackOffPotential " + mRetries + "/" + mMaxRetries;
    }
}
