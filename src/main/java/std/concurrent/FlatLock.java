/*
 * A non-reentrant lock built on one AtomicBoolean. lock waits on the flag's monitor until
 * compareAndSet claims it, and unlock clears the flag and wakes one waiter. tryLock claims the
 * flag without waiting.
 */
package std.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlatLock {
	private AtomicBoolean mLock = new AtomicBoolean(false);

	public void lock() throws InterruptedException {
		while (true) {
			synchronized(mLock) {
				if (mLock.compareAndSet(false, true))
					return;
				mLock.wait();
			}
		}
	}
	
	public void unlock() {
		synchronized(mLock) {
			mLock.set(false);
			mLock.notify();
		}
	}
	
	public boolean isLocked() {
		return mLock.get();
	}
	
	public boolean tryLock() {
		return mLock.compareAndSet(false, true);
	}
}
