package de.brilaro.android.core.concurrent;

/**
 * A boolean set once by one thread and awaited by another: get blocks until set was called.
 */
public class ConditionalBoolean {

    private boolean mSignaled;
    private boolean mValue;

    public synchronized void set(boolean value) {
        mValue = value;
        mSignaled = true;
        notifyAll();
    }

    public synchronized boolean isSignaled() {
        return mSignaled;
    }

    public synchronized boolean isSet() {
        return mSignaled;
    }

    public synchronized boolean get() throws InterruptedException {
        while (!mSignaled) {
            wait();
        }
        return mValue;
    }
}
