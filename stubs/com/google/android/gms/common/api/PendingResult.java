package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The answer of a request, computed on a thread of its own; a callback hears of it on the main thread.
 */
public class PendingResult<R> {
    private final Thread mThread;
    private volatile R mResult;
    private volatile RuntimeException mFailure;

    public PendingResult(Callable<R> computation) {
        mThread = new Thread(() -> {
            try {
                mResult = computation.call();
            } catch (RuntimeException e) {
                mFailure = e;
            } catch (Exception e) {
                mFailure = new IllegalStateException(e);
            }
        }, "gms-request");
        mThread.start();
    }

    /**
     * Waits for the answer.
     */
    public R await(long time, TimeUnit unit) {
        try {
            mThread.join(unit.toMillis(time));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mFailure != null) {
            throw mFailure;
        }
        return mResult;
    }

    public R await() {
        return await(60, TimeUnit.SECONDS);
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Thread(() -> {
            R r = await();
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(r));
        }, "gms-callback").start();
    }
}
