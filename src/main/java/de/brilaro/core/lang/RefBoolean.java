package de.brilaro.core.lang;

/**
 * A mutable boolean holder.
 */
public class RefBoolean {
    private boolean mValue;

    public RefBoolean() {
    }

    public RefBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
    }
}
