package de.brilaro.core.concurrent;

import de.brilaro.core.log.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckReturnValue;

import std.Panic;

/**
 * Forked runs a list of {@link Job}s in parallel on a limited number of threads inside their own
 * {@link ThreadGroup}.<br>
 * Note: always use the return value of fork, e.g. to call {@link Thread#join()} or {@link Thread#interrupt()} on it
 */
public class Forked {
    public static final ForkedConfig ForkedDefaultConfig = new ForkedConfig(true);

    /**
     * Implementations must propagate interrupted exceptions and or check Thread.interrupted() themselves. That would
     * make it possible to abort the work flow.

     * @param jobs
     * @param maxThreads
     * @param config
     * @throws InterruptedException
     */
    public static final void forked(List<Job> jobs, int maxThreads, ForkedConfig config) throws InterruptedException {
        // Finishes immediately when the job list is empty, since no thread is started. maxThreads
        // must not be negative, or the array allocation throws NegativeArraySizeException.
        // Example: 10 jobs with 4 threads start 4 workers, while 2 jobs with 4 threads start only
        // 2.
        int count = Math.min(maxThreads, jobs.size());
        Thread[] threads = new Thread[count];

        AtomicBoolean isInterrupted = new AtomicBoolean(false);
        // Shared cursor: each worker claims the next index with getAndIncrement, so every job runs
        // on exactly one thread.
        AtomicInteger currJobIndex = new AtomicInteger(0);
        // Counts started workers that have not yet ended. The object is also the monitor for the
        // final wait below.
        AtomicInteger numThreads = new AtomicInteger(0);
        // Holds only the first failure, because compareAndSet succeeds only while the slot is
        // still null.
        AtomicReference<RuntimeException> error = new AtomicReference<>();

        ThreadGroup group = new ThreadGroup(Thread.currentThread().getThreadGroup(), "forked");
        for (int i = 0; i < threads.length; i++) {
            threads[i] = forkInto(group, () -> {
                try {
                    while (true) {
                        // Checked before claiming each job. After an abort no new job starts, but
                        // running jobs finish unless they react to the interrupt.
                        if (isInterrupted.get()) {
                            return;
                        }
                        int index = currJobIndex.getAndIncrement();
                        // Each worker overshoots the cursor once when the list is exhausted.
                        // Indices past the end just end that worker.
                        if (index >= jobs.size()) {
                            return;
                        }
                        Job job = jobs.get(index);

                        try {
                            job.run();
                        } catch (InterruptedException ie) {
                            isInterrupted.set(true);
                            return;
                        } catch (RuntimeException e) {
                            Log.e(Forked.class, e);
                            // When throwOnOutOfBandExceptions is false, the failure is only logged
                            // and this worker goes on with the next job.
                            if (config.throwOnOutOfBandExceptions) {
                                error.compareAndSet(null, e);
                                isInterrupted.set(true);
                                return;
                            }
                        } catch (Panic error2) {
                            Log.e(Forked.class, error2);
                            if (config.throwOnOutOfBandExceptions) {
                                // Panic is wrapped so it fits the RuntimeException slot that is
                                // rethrown to the caller.
                                error.compareAndSet(null, new RuntimeException(error2));
                                isInterrupted.set(true);
                                return;
                            }
                        }
                    }

                } finally {
                    // Runs even when a job throws an Error, so the count always drops. notify
                    // happens under the same lock the caller waits on.
                    synchronized (numThreads) {
                        numThreads.decrementAndGet();
                        numThreads.notify();
                    }
                }
            });
            // forkInto returns null when the group is destroyed or this thread is interrupted.
            // Starting stops there, and the workers already running still drain all jobs.
            if (threads[i] == null) {
                break;
            }
            // Incremented only after the thread has started. A worker that ends first takes the
            // count briefly below zero, which is harmless because the wait starts only after this
            // loop.
            numThreads.incrementAndGet();
        }

        // wait until all started threads have finished, interrupting them if the caller gets interrupted
        boolean handledInterrupted = false;
        synchronized (numThreads) {
            while (numThreads.get() > 0) {
                try {
                    numThreads.wait();
                } catch (InterruptedException e) {
                    isInterrupted.set(true);
                    for (Thread t : threads) {
                        if (t != null) {
                            t.interrupt();
                        }
                    }
                    handledInterrupted = true;
                }
            }
        }

        // The caller's interrupt is rethrown only after every worker has ended, and it takes
        // precedence over a job error.
        if (handledInterrupted) {
            throw new InterruptedException();
        }
        if (config.throwOnOutOfBandExceptions && error.get() != null) {
            throw error.get();
        }
        
    }

    /**
     * Delegates to {@link #forked(List, int, ForkedConfig)} using {@link #ForkedDefaultConfig}.
     *
     * @param jobs
     * @param maxThreads
     */
    public static void forked(List<Job> jobs, int maxThreads) throws InterruptedException {
        forked(jobs, maxThreads, ForkedDefaultConfig);
    }

    /**
     * Detaches a {@link Runnable} from the current thread, e.g. {@link Thread#interrupt()} will have no effect on the
     * forked thread. threadGroup may be null.
     *
     * @param threadGroup
     * @param runnable
     * @return the started thread, or null if the group is destroyed or the current thread was interrupted
     */
    public static Thread forkInto(ThreadGroup threadGroup, Runnable runnable) {
        if(threadGroup == null){
            threadGroup = Thread.currentThread().getThreadGroup();
        }
        if(threadGroup.isDestroyed()){
            return null;
        }
        Thread thread = new Thread(threadGroup, runnable);
        // Prefixes the group name, for example "forked.Thread-7".
        thread.setName(thread.getThreadGroup().getName() + '.'
                + thread.getName()); // fix rendered names for ThreadGroups

        // Starting a thread can fail with OutOfMemoryError when no native thread can be created.
        // The start is retried every 20 ms until it succeeds.
        while (true) {
            try {
                thread.start();
                break;
            } catch(OutOfMemoryError e) {
                try {
                    Thread.sleep(20);
                } catch(InterruptedException ie) {
                    // Restores the interrupt flag for the caller. The unstarted thread is dropped
                    // and null is returned.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        return thread;
    }

    /**
     * Forks the runnable into the thread group of the current thread.
     *
     * @see #forkInto(ThreadGroup, Runnable)
     */
    @CheckReturnValue
    public static Thread fork(Runnable runnable) {
        return forkInto(null, runnable);
    }

    /**
     * A Job itself is like a usual Runnable but is allowed to stop because of InterruptedException as every other
     * regular function which may block. It should still propagate it any way, so the infrastructure knows, that the job has been aborted.
     */
    public interface Job {
        public void run() throws InterruptedException;
    }
    
    /**
     * Defines how {@link #forked(List, int, ForkedConfig)} treats exceptions thrown by its jobs: if
     * throwOnOutOfBandExceptions is set, the first one aborts the remaining jobs and is rethrown to the caller.
     */
    public static class ForkedConfig {
     
        /**
         * Package-private field, read by the worker lambdas in forked().
         */
        boolean throwOnOutOfBandExceptions;
 
        public ForkedConfig(boolean throwOnOutOfBandExceptions) {
            this.throwOnOutOfBandExceptions = throwOnOutOfBandExceptions;
        }
    }

}
