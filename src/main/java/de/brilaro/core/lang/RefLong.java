package de.brilaro.core.lang;

/**
 * A mutable long holder.
 */
public class RefLong {
    private long mValue;

    public long get() {
        return mValue;
    }

    public long add(long delta) {
        mValue += delta;
        return mValue;
    }
}
