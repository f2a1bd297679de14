/*
 * A reusable latch: signal sets a flag and wakes all waiters, the await methods block on this
 * object's monitor until it is set, and reset clears it.
 */
package de.brilaro.core.concurrent;

public class SimpleCondition {
    boolean mCondition = false;

    public synchronized void signal() {
        mCondition = true;
        notifyAll();
    }

    /**
     * A timeout of zero or less leaves no time, so the current flag is returned without waiting at
     * all, unlike wait(0).
     */
    public synchronized boolean await(long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (!mCondition) {
            // Waits until signaled or the timeout has passed; the result tells which.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            this.wait(left);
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
        boolean interrupted = false;
        while (!mCondition) {
            try {
                await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean isSignaled() {
        return mCondition;
    }
}
