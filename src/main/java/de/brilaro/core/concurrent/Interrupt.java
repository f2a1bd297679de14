package de.brilaro.core.concurrent;

import de.brilaro.core.lang.InterruptedRuntimeException;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CancellationException;

import std.Lang;

public class Interrupt {

    /**
     * A static template list of interrupt exceptions, which may be thrown whenever an interruption
     * happened, still not the origin of such an exception.
     * <p>
     * Note: Prefer to use {@link #traceContainsInterrupt(Throwable)} over a manual analysis
     */
    protected static Class[] sInterruptExceptions = new Class[]{
            InterruptedException.class,
            InterruptedRuntimeException.class,
            InterruptedIOException.class,
            CancellationException.class,
            ClosedByInterruptException.class
    };

    /**
     * Explicitly checks if the current thread has been interrupted and if so, the InterruptedException will be thrown,
     * otherwise it does nothing. Does NOT clear the interrupted state.
     *
     * @throws InterruptedException
     */
    public static void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Checks, if the given Throwable is an exception, which is intended per convention to be thrown whenever an
     * interrupt
     * occured.
     *
     * @param error The error to investigate
     * @return true if the error is containing an interrupt
     * @see #traceContainsInterrupt(Throwable)
     */
    public static boolean isInterrupt(Throwable error) {
        // error must not be null. Only the error itself is tested, not its causes.
        Class clazz = error.getClass();
        for (Class iface : sInterruptExceptions) {
            // isAssignableFrom also matches subclasses of the listed types.
            if (iface.isAssignableFrom(clazz)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Basically the same as {@link #isInterrupt(Throwable)} but checks the trace of the given error for an
     * exception which causes an interrupt.
     *
     * @return true if any class in the trace is an instance of any interrupt exception
     * @see #isInterrupt(Throwable)
     */
    public static boolean traceContainsInterrupt(Throwable error) {
        return Lang.traceContains(error, sInterruptExceptions);
    }

    /**
     * Throws an interrupted if the given error or trace contains an interrupted exception.
     *
     * @param error
     * @throws InterruptedException
     */
    public static void rethrow(Throwable error) throws InterruptedException {
        if (traceContainsInterrupt(error)) {
            // A new InterruptedException without the original attached. Without an interrupt in
            // the trace this returns normally and the caller handles error.
            throw new InterruptedException();
        }
    }

    /**
     * Repeatedly interrupt a thread and join it until it is dead. If the current thread is interrupted while
     * waiting, the interrupt is thrown directly if directlyThrowIntr is set, otherwise after the thread has died.
     * <p>
     * Finally, it checks for a pending interrupt of the current thread to proof this result
     *
     * @param thread the thread who is the victim of this impertinence
     * @throws InterruptedException if the current thread has been interrupted
     */
    public static void killThread(Thread thread, boolean directlyThrowIntr) throws InterruptedException {
        if (thread != null) {
            InterruptedException intr = null;
            // A thread may swallow one interrupt, so it is resent after each 20 ms join until the
            // thread is dead.
            while (thread.isAlive()) {
                thread.interrupt();
                try {
                    thread.join(20);
                } catch (InterruptedException e) {
                    if (directlyThrowIntr) {
                        throw e;
                    }
                    // Only the first interrupt is kept; it is thrown after the target has died.
                    if (intr == null) {
                        intr = e;
                    }
                }
            }
            if (intr != null) {
                throw intr;
            }
        }

        // Throws if the current thread's flag is still set. With a null thread only this check
        // runs.
        check();
    }

    public static void killThread(Thread thread) throws InterruptedException {
        killThread(thread, false);
    }

    public static void killThreadGroup(ThreadGroup group, boolean directlyThrowIntr) throws InterruptedException {
        if (group != null) {
            InterruptedException intr = null;
            // The monitor is required for group.wait below.
            synchronized (group) {
                while (!group.isDestroyed()) {
                    group.interrupt();
                    try {
                        // destroy throws IllegalThreadStateException while the group still has
                        // threads, which leads to another round.
                        group.destroy();
                        break;
                    } catch (IllegalThreadStateException e) {
                        // group still has live threads, retry after waiting
                    }

                    try {
                        // Used only as a 10 ms pause; nothing notifies the group.
                        group.wait(10);
                    } catch (InterruptedException e) {
                        if (directlyThrowIntr) {
                            throw e;
                        }
                        if (intr == null) {
                            intr = e;
                        }
                    }
                }
            }
            if (intr != null) {
                throw intr;
            }
        }
        check();
    }

    public static void killThreadGroup(ThreadGroup group) throws InterruptedException {
        killThreadGroup(group, false);
    }
}
