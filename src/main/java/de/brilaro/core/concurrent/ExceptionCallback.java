package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

/**
 * Logs the failure of a future whose result nobody waits for.
 */
public class ExceptionCallback implements FutureCallback<Object> {

    @Override
    public void onSuccess(Object result) {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e(ExceptionCallback.class, "background task failed", t);
    }
}
