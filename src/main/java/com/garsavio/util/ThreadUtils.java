/*
 * Small thread helpers: a sleep that logs an interruption through java.util.logging instead of
 * throwing, and a check for whether the caller runs on Android's main looper thread.
 */
package com.garsavio.util;

import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadUtils {

    public static int BASE_DELAY_MILLIS = 500;
    
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Logger.getLogger(ThreadUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
    
}
