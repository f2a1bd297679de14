package de.brilaro.core.lang;

/**
 * A strong reference holder.
 */
public class HardReference<T> {
    private T mValue;

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
