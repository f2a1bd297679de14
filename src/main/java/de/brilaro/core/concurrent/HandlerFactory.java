package de.brilaro.core.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands out the handler of the Android main thread.
 */
public class HandlerFactory {
    private static final HandlerFactory sInstance = new HandlerFactory();
    private Handler mDefaultHandler;

    public static HandlerFactory getInstance() {
        return sInstance;
    }

    public synchronized Handler getDefaultHandler() {
        if (mDefaultHandler == null) {
            mDefaultHandler = new Handler(Looper.getMainLooper());
        }
        return mDefaultHandler;
    }

    /**
     * Runs the runnable on the main thread: posted when called from another thread, at once on the main thread,
     * and at once where there is no Android main looper (plain JVM).
     */
    static void runOnMain(Runnable r) {
        Looper main;
        try {
            main = Looper.getMainLooper();
        } catch (Throwable noAndroid) {
            main = null;
        }
        if (main == null || main.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            getInstance().getDefaultHandler().post(r);
        }
    }
}
