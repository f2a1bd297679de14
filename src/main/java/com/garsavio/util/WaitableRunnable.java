/*
 * Lets one thread post work to a view's UI queue and wait, with a timeout, for that work to report
 * completion. The subclass's run must call markFinished. waitFor polls the volatile flag every 20
 * ms and stops on finish, timeout or interrupt, without telling the caller which.
 */
package com.garsavio.util;

import android.view.View;

public abstract class WaitableRunnable implements Runnable {
    
    public final static int POST_WAIT_MILLIS = 2000;
    public final static int SHORT_WAIT_MILLIS = 500;
    
    public final static int LONG_WAIT_MILLIS = 5000;

    static final int SLEEP_STEP_MILLIS = 20;
    
    volatile boolean finished = false;
    
    private void TrySleep(int sleepMillis) {
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets waitFor's loop condition end the wait at once.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Posts and waits with timeout
     */
    public static void postAndWait(View v, WaitableRunnable runnable) {
        if (post(v, runnable)) {
            runnable.waitFor(POST_WAIT_MILLIS);
        }
    }
    
    public static boolean post(View v, WaitableRunnable runnable) {
                    
        // Returns false without posting, and postAndWait then skips waiting.
        if (v == null || runnable == null)
            return false;

        v.post(runnable);
        return true;
    }
    
    private long now() {
        return System.currentTimeMillis();
    }
    
    /**
     * Waits for this {@link WaitableRunnable} to finish with timeout
     */
    public void waitFor(long millisTimeout) {
        long startTime = now();
        while (!finished && now() - startTime < millisTimeout
                && !Thread.currentThread().isInterrupted()) {
            TrySleep(SLEEP_STEP_MILLIS);
        }
    }
    
    /**
     * Call this method to signal that the code has finished
     */
    protected void markFinished() {
        finished = true;
    }

}
