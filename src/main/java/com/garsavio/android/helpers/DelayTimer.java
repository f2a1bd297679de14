/*
 * Lets a caller mark a moment and later block until timeoutMillis (one second) has passed since
 * that mark, polling every 50 ms. The mark is shared static state, and an interrupted sleep is
 * ignored.
 */
package com.garsavio.android.helpers;

public class DelayTimer {

    static long timeoutMillis = 1000;
    static long startTime;


    private static void TrySleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void markStart() {
        startTime = System.currentTimeMillis();
    }

    public static void waitUntilTimeout() {
        while (System.currentTimeMillis() - DelayTimer.startTime < timeoutMillis) {
            TrySleep(50);
        }
    }
}
