package de.brilaro.android.core.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs code on the Android main thread.
 */
public final class main {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private main() {
    }

    private static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once when called on the main thread, else posts to it and returns. */
    public static void run(Runnable r) {
        if (isMain()) {
            r.run();
        } else {
            sHandler.post(r);
        }
    }

    /** Posts to the main thread after the delay. */
    public static void runDelayed(Runnable r, long delayMillis) {
        sHandler.postDelayed(r, delayMillis);
    }

    /**
     * Runs on the main thread and waits until it has run. A throwable of the runnable is thrown
     * again on the caller's thread.
     */
    public static void ran(Runnable r) throws InterruptedException {
        if (isMain()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        sHandler.post(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
            }
        });
        done.await();
        Throwable t = failure.get();
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
    }
}
