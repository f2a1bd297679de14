/*
 * Keeps one ReentrantLock per key in a map, creating it on first use and dropping it when its
 * holder releases the last hold. BasicLockSet holds the lock and unlock logic, while
 * BasicLockHashSet supplies the map. Both synchronize on the set itself, so map access, lock
 * attempts and the wait/notifyAll handshake share one monitor.
 */
package std.concurrent;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import std.datasource.abstractions.dao.Id;

public abstract class LockSet<KeyType extends Comparable<KeyType>> {
	/**
	 * The class argument is not used; both factories build the same unfair BasicLockHashSet.
	 */
	@Deprecated
	public static <KeyType extends Comparable<KeyType>> LockSet<KeyType> createLockHashSet(
			Class<KeyType> keyClass) {
		return new BasicLockHashSet<>(false);
	}

	public static <KeyType extends Comparable<KeyType>> LockSet<KeyType> createLockHashSet() {
		return new BasicLockHashSet<>(false);
	}

	public abstract boolean isLocked(KeyType key);

	public abstract void lock(KeyType key) throws InterruptedException;

	public abstract boolean lockedForCurrentThread(KeyType key);

	public abstract boolean tryLock(KeyType key) throws InterruptedException;

	public abstract void unlock(KeyType key);

	private static void testLang() {
		LockSet.<Integer>createLockHashSet();

		LockSet.createLockHashSet(Id.class);

		// inference doesn't work that nicely as I might think.
		LockSet lockSet = LockSet.createLockHashSet();
		lockSet.lockedForCurrentThread(1);
		lockSet.lockedForCurrentThread("bla");
	}

	protected static class BasicLockHashSet<KeyType extends Comparable<KeyType>>
			extends
			BasicLockSet<KeyType> {
		private final HashMap<KeyType, ReentrantLock> mLocks = new HashMap<>(16);
		private final boolean mFair;

		public BasicLockHashSet(boolean fair) {
			mFair = fair;
		}

		@Override
		public boolean isLocked(KeyType key) {
			synchronized(this) {
				ReentrantLock lock = mLocks.get(key);
				if (lock == null)
					return false;
				else
					return lock.isLocked();
			}
		}

		@Override
		protected ReentrantLock getLock(KeyType key) {
			synchronized(this) {
				ReentrantLock lock = mLocks.get(key);
				if (lock != null)
					return lock;
				// Created unlocked on first access; isLocked and lockedForCurrentThread only read
				// the map and never add entries.
				lock = new ReentrantLock(mFair);
				mLocks.put(key, lock);
				return lock;
			}
		}

		@Override
		protected void deleteLock(KeyType key) {
			synchronized(this) {
				ReentrantLock lock = mLocks.get(key);
				mLocks.remove(key);
			}
		}

		@Override
		public boolean lockedForCurrentThread(KeyType key) {
			synchronized(this) {
				ReentrantLock lock = mLocks.get(key);
				if (lock == null)
					return false;
				if (!lock.isLocked())
					return false;
				// True only when another thread holds the key's lock; no holder, or the current
				// thread holding it, gives false.
				return !lock.isHeldByCurrentThread();
			}
		}

	}

	protected static abstract class BasicLockSet<KeyType extends Comparable<KeyType>>
			extends LockSet<KeyType> {
		@Override
		public void lock(KeyType key) throws InterruptedException {
			while (true) {
				synchronized(this) {
					// ReentrantLock.tryLock also succeeds when this thread already holds the lock,
					// so repeated lock calls by the holder nest instead of blocking.
					if (getLock(key).tryLock())
						return;
					// wait() releases the set's monitor so an unlock can run; after notifyAll the
					// loop retries.
					wait();
				}
			}
		}

		@Override
		public boolean tryLock(KeyType key) throws InterruptedException {
			synchronized(this) {
				if (getLock(key).tryLock())
					return true;
				return false;
			}
		}

		@Override
		public void unlock(KeyType key) {
			synchronized(this) {
				// For a key with no entry, getLock creates a fresh lock, and unlocking it throws
				// IllegalMonitorStateException because this thread does not hold it.
				ReentrantLock lock = getLock(key);
				final int holdCount = lock.getHoldCount();
				lock.unlock();
				// The hold count is read before unlock. A count of one means this call released
				// the last level, so the entry is removed and every waiter on the set wakes, since
				// any key may be awaited.
				if (holdCount - 1 == 0) {
					deleteLock(key);
					notifyAll();
				}
			}
		}

		protected abstract void deleteLock(KeyType key);

		protected abstract ReentrantLock getLock(KeyType key);
	}
}
