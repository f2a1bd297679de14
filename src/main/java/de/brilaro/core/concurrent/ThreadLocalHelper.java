/*
 * Strips every ThreadLocal value from a given thread by reflection. A static initializer picks one
 * cleaner once, by the platform type that Environment reports: a walk of the thread's
 * ThreadLocalMap on Java SE, or a reflective reset on Android. If that setup throws, it falls back
 * to a cleaner that only logs. cleanThreadLocals then delegates each call to this shared cleaner.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.app.Environment;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

public class ThreadLocalHelper {

    interface ThreadLocalCleaner {
        public void cleanLocals(final Thread thread) throws Exception;;
    }

    private final static ThreadLocalCleaner sCleaner;

    static {
        ThreadLocalCleaner cleaner;
        // Any exception here, such as a missing field or method in a cleaner's constructor,
        // selects NoOpCleaner instead of failing class initialization.
        try {
            Environment.PlatformType type = Environment.getInstance().getPlatform().getType();
            if (type == Environment.PlatformType.ANDROID) {
                cleaner = new Android4Cleaner();
            } else {
                cleaner = new JavaSE8Cleaner();
            }

        } catch (Exception e) {
            LoggerFactory.getLogger(ThreadLocalCleaner.class)
                    .warn("failed to setup ThreadLocalCleaner - falling back to No-Op");
            cleaner = new NoOpCleaner();
        }

        sCleaner = cleaner;
    }

    ThreadLocalHelper() {
    }

    public static void cleanThreadLocals(Thread thread) {
        try {
            // Exceptions from the cleaner are logged and swallowed, so a caller in a finally
            // block, as GCD's delegates are, goes on with its own cleanup.
            sCleaner.cleanLocals(thread);
        } catch (Exception e) {
            LoggerFactory.getLogger(ThreadLocalHelper.class)
                    .warn("failed to clean ThreadLocals of " + thread, e);
        }
    }

    /**
     * This one will clean running thread locals as good as we can, by removing every ThreadLocal found in the
     * thread's ThreadLocalMap via reflection.
     */
    private static class JavaSE8Cleaner implements ThreadLocalCleaner {

        private final Field mFieldThreadLocals;

        private final Field mFieldThreadLocalsTable;

        private final Field mFieldReferent;

        private final Method mMethodRemove;

        /**
         * Resolves the private members once; each later cleanLocals call reuses these accessible
         * handles. Any lookup failure propagates to the static initializer, which then falls back
         * to NoOpCleaner.
         */
        JavaSE8Cleaner() throws NoSuchFieldException, NoSuchMethodException, ClassNotFoundException {
            mFieldThreadLocals = Thread.class.getDeclaredField("threadLocals");
            mFieldThreadLocals.setAccessible(true);

            Class<?> threadLocalMapClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");

            Field fieldThreadLocalsTable = threadLocalMapClass.getDeclaredField("table");
            fieldThreadLocalsTable.setAccessible(true);
            mFieldThreadLocalsTable = fieldThreadLocalsTable;

            mMethodRemove = threadLocalMapClass.getDeclaredMethod("remove", ThreadLocal.class);
            mMethodRemove.setAccessible(true);

            Field fieldReferent = Reference.class.getDeclaredField("referent");
            fieldReferent.setAccessible(true);
            mFieldReferent = fieldReferent;
        }

        @Override
        public void cleanLocals(Thread thread) throws Exception {
            // A null or dead thread is skipped.
            if (thread == null || !thread.isAlive()) {
                return;
            }
            Object threadLocalMap = mFieldThreadLocals.get(thread);
            Object table = mFieldThreadLocalsTable.get(threadLocalMap);
            // Each non-null slot is an entry whose referent is its ThreadLocal key. It is removed
            // from the given thread's map, not from the calling thread's.
            for (int j = 0; j < Array.getLength(table); j++) {

                Object entry = Array.get(table, j);
                if (entry != null) {
                    // The entry's referent is its ThreadLocal key; a null referent means the key
                    // was already collected, so there is nothing to pass to remove.
                    ThreadLocal<?> key = (ThreadLocal<?>) mFieldReferent.get(entry);
                    if (key != null) {
                        mMethodRemove.invoke(threadLocalMap, key);
                    }
                }
            }
        }
    }

    /**
     * Logs a warning on every call, so with this fallback each finished GCD task produces one
     * warning and no values are removed.
     */
    private static class NoOpCleaner implements ThreadLocalCleaner {
        @Override
        public void cleanLocals(Thread thread) {
            LoggerFactory.getLogger(getClass()).warn("NoOp Thread local cleaner");
        }
    }

    private static class Android4Cleaner implements ThreadLocalCleaner {
        private final Method mMethodThreadLocalInitializeValues;
        /**
         * Never set or read; it only serves as the instance on which the private initializeValues
         * method is invoked for the target thread.
         */
        private final ThreadLocal<?> mHostage;

        Android4Cleaner() throws NoSuchMethodException {
            mMethodThreadLocalInitializeValues = ThreadLocal.class.getDeclaredMethod("initializeValues", Thread.class);
            mMethodThreadLocalInitializeValues.setAccessible(true);
            mHostage = new ThreadLocal<Object>();
        }

        @Override
        public void cleanLocals(final Thread thread) throws Exception {
            // The target thread, not the calling one, is passed, so the reset applies to that
            // thread.
            mMethodThreadLocalInitializeValues.invoke(mHostage, thread);
        }
    }
}
