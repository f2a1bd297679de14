package std.concurrent;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

import std.Environment;

/**
 * Clears the ThreadLocals of a thread via reflection, using a platform specific strategy.
 */
class ThreadLocalHelper {

    /**
     * Chosen once when the class loads and shared by every call; it is never null after the static
     * block.
     */
    private static final ThreadLocalCleaner sCleaner;

    static {
        ThreadLocalCleaner cleaner;
        try {
            // Any reflection failure while building a cleaner lands in the catch and leaves the
            // no-op cleaner in place. That covers a missing field, class or method, and a runtime
            // exception from setAccessible.
            cleaner = Environment.getJavaDevelopmentKit() == Environment.JDK.HARMONY ? new Android4Cleaner() : new JavaSE8Cleaner();
        } catch (Exception e) {
            LoggerFactory.getLogger(ThreadLocalCleaner.class).warn("failed to setup ThreadLocalCleaner - falling back to No-Op");
            cleaner = new NoOpCleaner();
        }
        sCleaner = cleaner;
    }

    /**
     * Never throws. A failing clean is logged together with the thread, and the caller carries on.
     */
    static void cleanThreadLocals(Thread thread) {
        try {
            sCleaner.cleanLocals(thread);
        } catch (Exception e) {
            LoggerFactory.getLogger(ThreadLocalHelper.class).warn("failed to clean ThreadLocals of " + thread, e);
        }
    }

    interface ThreadLocalCleaner {
        void cleanLocals(Thread thread) throws Exception;
    }

    private static class NoOpCleaner implements ThreadLocalCleaner {
        @Override
        public void cleanLocals(Thread thread) {
            // Logs on every call, so each attempted clean shows that nothing was cleaned.
            LoggerFactory.getLogger(getClass()).warn("NoOp Thread local cleaner");
        }
    }

    private static class JavaSE8Cleaner implements ThreadLocalCleaner {

        private final Field mFieldThreadLocals;
        private final Field mFieldThreadLocalsTable;
        private final Field mFieldReferent;
        private final Method mMethodRemove;

        /**
         * Lookups run once here, so each clean only reads fields. A missing field, method or class
         * throws out of the constructor and switches to the no-op fallback.
         */
        JavaSE8Cleaner() throws NoSuchFieldException, NoSuchMethodException, ClassNotFoundException {
            mFieldThreadLocals = Thread.class.getDeclaredField("threadLocals");
            mFieldThreadLocals.setAccessible(true);
            final Class<?> threadLocalMapClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
            final Field table = threadLocalMapClass.getDeclaredField("table");
            table.setAccessible(true);
            mFieldThreadLocalsTable = table;
            // remove(ThreadLocal) acts on the given thread's map, not on the calling thread's map
            mMethodRemove = threadLocalMapClass.getDeclaredMethod("remove", ThreadLocal.class);
            mMethodRemove.setAccessible(true);
            // the entries of the table are weak references to their ThreadLocal
            final Field referent = Reference.class.getDeclaredField("referent");
            referent.setAccessible(true);
            mFieldReferent = referent;
        }

        /**
         * Walks the ThreadLocalMap table of the given thread and removes every ThreadLocal found in it.
         */
        @Override
        public void cleanLocals(Thread thread) throws Exception {

            // A null or finished thread is skipped before any reflection runs.
            if (thread == null || !thread.isAlive()) {
                // if the thread is already dead, the ThreadLocals have been cleaned up
                return;
            }

            final Object threadLocalMap = mFieldThreadLocals.get(thread); // ThreadLocalMap instance within the thread instance
            if (threadLocalMap == null) {
                // no need to dig deeper... (thread local values have been cleaned)
                return;
            }

            // access the private "table" field in the ThreadLocalMap class
            final Object tableObject = mFieldThreadLocalsTable.get(threadLocalMap);
            // The entry type is private, so the table is read through java.lang.reflect.Array
            // instead of being cast to an array type.
            for (int i = 0, length = Array.getLength(tableObject); i < length; ++i) {
                Object entry = Array.get(tableObject, i);
                // Empty slots of the table are null.
                if (entry == null) {
                    continue;
                }
                // get the referent from the Entry
                final ThreadLocal<?> threadLocal = (ThreadLocal<?>) mFieldReferent.get(entry);
                // stale entries have a cleared referent
                if (threadLocal != null) {
                    mMethodRemove.invoke(threadLocalMap, threadLocal);
                }
            }
        }
    }

    private static class Android4Cleaner implements ThreadLocalCleaner {

        private final Method mMethodThreadLocalInitializeValues;

        /**
         * A fresh ThreadLocal used to call the private method initializeValues(Thread), which assigns
         * new, empty values to the given thread.
         */
        private final ThreadLocal<?> mHostage;

        /**
         * Where ThreadLocal has no such method, this fails with NoSuchMethodException, which
         * switches to the no-op cleaner.
         */
        Android4Cleaner() throws NoSuchMethodException {
            mMethodThreadLocalInitializeValues = ThreadLocal.class.getDeclaredMethod("initializeValues", Thread.class);
            mMethodThreadLocalInitializeValues.setAccessible(true);
            mHostage = new ThreadLocal<>();
        }

        @Override
        public void cleanLocals(Thread thread) throws Exception {
            // mHostage is used only as the receiver of this call. Errors thrown inside the method
            // arrive wrapped in InvocationTargetException, and cleanThreadLocals logs them.
            mMethodThreadLocalInitializeValues.invoke(mHostage, thread);
        }
    }
}
