package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * Watches the main thread while a screen is in front: when it does not answer within {@link #BLOCKED_MILLIS}, its
 * stack is logged once per blocking (a likely dead lock).
 */
public final class ThreadObserver2 {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadObserver2.class);
    static final long BLOCKED_MILLIS = 10_000;
    private static final ThreadObserver2 sInstance = new ThreadObserver2();

    private final Handler   mMain = new Handler(Looper.getMainLooper());
    private Thread          mWatcher;
    private volatile long   mLastAnswer;
    private volatile UIController<?> mController;

    private ThreadObserver2() {
    }

    public static ThreadObserver2 getInstance() {
        return sInstance;
    }

    /**
     * Starts watching (if not yet); a report names the controller's screen current then.
     */
    public synchronized void startObserving(UIController<?> controller) {
        mController = controller;
        if (mWatcher != null) {
            return;
        }
        mLastAnswer = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            boolean reported = false;
            while (!Thread.currentThread().isInterrupted()) {
                mMain.post(() -> mLastAnswer = System.currentTimeMillis());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                long silent = System.currentTimeMillis() - mLastAnswer;
                if (silent > BLOCKED_MILLIS && !reported) {
                    reported = true;
                    Throwable where = new Throwable("main thread stack");
                    where.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                    UIController<?> c = mController;
                    LOG.warn("main thread blocked for {} ms (screen {})", silent,
                            c != null && c.getCurrentUIS() != null ? c.getCurrentUIS().getName() : null, where);
                } else if (silent <= BLOCKED_MILLIS) {
                    reported = false;
                }
            }
        }, "thread-observer");
        t.setDaemon(true);
        mWatcher = t;
        t.start();
    }

    public synchronized void stopObserving() {
        if (mWatcher != null) {
            mWatcher.interrupt();
            mWatcher = null;
        }
    }
}
