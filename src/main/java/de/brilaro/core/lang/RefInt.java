package de.brilaro.core.lang;

/**
 * A mutable int holder.
 */
public class RefInt {
    private int mValue;

    public RefInt() {
    }

    public RefInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        mValue = value;
    }

    public void inc() {
        mValue++;
    }

    public int incrementAndGet() {
        return ++mValue;
    }

    public int incrementAndGet(int delta) {
        mValue += delta;
        return mValue;
    }

    /**
     * @return the value before incrementing
     */
    public int incrementAfter() {
        return mValue++;
    }
}
