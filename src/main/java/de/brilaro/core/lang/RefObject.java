package de.brilaro.core.lang;

/**
 * A mutable holder, e.g. to hand a value out of a lambda.
 */
public class RefObject<T> {
    private T mValue;

    public RefObject() {
    }

    public RefObject(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
