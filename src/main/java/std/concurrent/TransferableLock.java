package std.concurrent;

/**
 * A non-reentrant lock that another thread than the one holding it may unlock.
 */
public class TransferableLock {
    private boolean mLocked;

    public synchronized void lock() {
        boolean interrupted = false;
        while (mLocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        mLocked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock() {
        mLocked = false;
        notifyAll();
    }
}
