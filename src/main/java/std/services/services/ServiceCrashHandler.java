package std.services.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service that receives the uncaught exceptions of all threads and hands them to its listeners,
 * then to the handler that was installed before.
 */
public class ServiceCrashHandler {

    @FunctionalInterface
    public interface UncaughtCrashListener {
        void onUncaughtCrash(Thread thread, Throwable throwable);
    }

    private final List<UncaughtCrashListener> mListeners = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ServiceCrashHandler() {
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this::onUncaughtException);
    }

    private void onUncaughtException(Thread thread, Throwable throwable) {
        for (UncaughtCrashListener l : mListeners) {
            try {
                l.onUncaughtCrash(thread, throwable);
            } catch (Throwable t) {
                throwable.addSuppressed(t);
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }

    public void addListener(UncaughtCrashListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(UncaughtCrashListener listener) {
        mListeners.remove(listener);
    }
}
