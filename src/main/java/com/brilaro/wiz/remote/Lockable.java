package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;

/**
 * A remote that is locked while a transfer changes it.
 */
public interface Lockable {
    void lock(boolean force) throws LockException;

    void unlock() throws LockException;
}
