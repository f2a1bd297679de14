package de.brilaro.core.concurrent;

public class SimpleCondition {
    /**
     * Sticky: stays true from signal() until reset().
     */
    boolean mCondition = false;

    public synchronized void signal() {
        mCondition = true;
        notifyAll();
    }

    public synchronized boolean await(long timeout) throws InterruptedException {
        while (!mCondition) {
            // Loops until signaled, so the timeout only bounds each single wait and the result is
            // always true.
            this.wait(timeout);
        }
        return mCondition;
    }

    public synchronized void await() throws InterruptedException {
        while (!mCondition) {
            this.wait();
        }
    }

    public synchronized void reset() {
        mCondition = false;
    }

    public synchronized void awaitUninterruptibly() {
        while (!mCondition) {
            try {
                await();
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized boolean isSignaled() {
        return mCondition;
    }
}
