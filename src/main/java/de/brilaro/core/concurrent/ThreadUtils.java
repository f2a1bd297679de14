package de.brilaro.core.concurrent;

public class ThreadUtils {

    /**
     * Determine the thread group as high as possible
     *
     * @return the thread group of the uppermost thread group.
     */
    public static ThreadGroup getUppermostThreadGroup() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while (root != null) {
            parent = root.getParent();
            // Stops at the group without a parent, and also at a group reporting itself as its
            // parent, so the loop always ends.
            if (parent != null && parent != root) {
                root = parent;
            } else {
                break;
            }
        }
        return root;
    }

    /**
     * Shortcut for #{@link #switchThread(ThreadGroup, Thread, Runnable)} where the group is the thread group of
     * the current thread.
     *
     * @param target   the thread to switch from, which is killed before the runnable is executed
     * @param runnable the code to execute instead
     * @return the newly created thread, or null if it could not be started
     */
    public static Thread switchThread(final Thread target, final Runnable runnable) {
        return switchThread(Thread.currentThread().getThreadGroup(), target, runnable);
    }

    /**
     * Starts a new thread in the given thread group, which first kills the given thread and then continues with the
     * given runnable.
     *
     * @param parent   the group of the new thread, either null to use the current thread's group or a valid group
     * @param target   the thread to switch from, which is killed before the runnable is executed
     * @param runnable the code to execute instead
     * @return the newly created thread, or null if it could not be started
     */
    public static Thread switchThread(final ThreadGroup parent, final Thread target, final Runnable runnable) {
        // A null group means the caller's group.
        ThreadGroup thisParent = parent != null ? parent : Thread.currentThread().getThreadGroup();

        Runnable wrapper = () -> {
            // terminate client work
            try {
                // Blocks until target is dead. It runs in the new thread, so the caller never
                // waits for it.
                Interrupt.killThread(target);
            } catch (InterruptedException e) {
                // interrupted while killing, skip the runnable
                return;
            }

            // Reached only after target has ended. If this thread is interrupted while killing,
            // the runnable is skipped.
            runnable.run();
        };

        // Null when the group is destroyed or the caller is interrupted.
        return Forked.forkInto(thisParent, wrapper);
    }
}
