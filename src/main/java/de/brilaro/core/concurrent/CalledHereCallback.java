package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

/**
 * Remembers where it was created, so the outcome of a future can be logged with the call site that submitted it.
 */
public class CalledHereCallback<V> implements FutureCallback<V> {
    private final String mTag;
    private final boolean mLogSuccess;
    private final boolean mLogFailure;
    private final Throwable mCallSite;

    public CalledHereCallback(String tag, boolean logSuccess, boolean logFailure) {
        mTag = tag;
        mLogSuccess = logSuccess;
        mLogFailure = logFailure;
        mCallSite = new Throwable("called here");
    }

    @Override
    public void onSuccess(V result) {
        if (mLogSuccess) {
            Log.d(mTag, "completed: " + result, mCallSite);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        if (mLogFailure) {
            t.addSuppressed(mCallSite);
            Log.e(mTag, "failed", t);
        }
    }
}
