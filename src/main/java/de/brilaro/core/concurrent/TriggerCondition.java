package de.brilaro.core.concurrent;

import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * A js-like promise which triggers a result if the condition is met.
 * <p>
 * A Runner is necessary = it is either the runJob() of this TriggerCondition (which is so, when
 * you do not specify your own) or a User-Defined, which shall only run the Runnable.run() anywhere to prevent
 * Deadlocks on UI or Thread/Thread-Group join issues.
 */
public class TriggerCondition extends SimpleCondition {

    protected static class QueuedJob {
        Runnable workload;
        Runner runner;

        public QueuedJob(final Runnable workload, final Runner runner) {
            this.workload = workload;
            this.runner = runner;
        }
    }

    public interface Runner {
        public void run(final Runnable wrapper);
    }

    /**
     * Null until the first job is queued before a signal.
     */
    protected LinkedList<QueuedJob> mRunQueue;

    /**
     * Adds a job to process after the condition is signaled. In other words: if the condition is already satisfied,
     * the job will be run immediately.
     *
     * @param call     method to evaluate on signal.
     * @param executor the executor to use (<b>warnings, since you have to care about deadlocks yourself by
     *                 executing it on the EDT or on a ThreadGroup</b>), might be null to run it directly
     */
    public synchronized void then(final Runnable call, final @Nullable Runner executor) {
        if (call == null) {
            return;
        }

        // The default runner runs the job inline on the calling thread.
        final Runner execute = executor != null ?
                executor :
                new Runner() {
                    @Override
                    public void run(Runnable wrapper) {
                        runJob(wrapper);
                    }
                };

        if (isSignaled()) {
            // Runs while this monitor is held, so the runner must not block on threads that call
            // then() or signal() here.
            execute.run(call);
        } else {
            if (mRunQueue == null) {
                mRunQueue = new LinkedList<>();
            }
            mRunQueue.add(new QueuedJob(call, execute));
        }
    }

    /**
     * Adds a job to process after the condition is signaled. In other words: if the condition is already satisfied,
     * the job will be run immediately.
     *
     * @param run method to evaluate on signal
     */
    public synchronized void then(final Runnable run) {
        then(run, null);
    }

    /**
     * The default callee for running the workload. By default it runs immediately.
     *
     * @param workload the workload to run
     */
    protected void runJob(final Runnable workload) {
        workload.run();
    }

    @Override
    public synchronized void signal() {
        super.signal();
        if (mRunQueue != null) {
            // The queue is detached before replay, so then() no longer appends to it. Jobs run in
            // the order they were queued.
            LinkedList<QueuedJob> clone = mRunQueue;
            mRunQueue = null;
            QueuedJob workload;
            Iterator<QueuedJob> iterator = clone.iterator();
            while (iterator.hasNext()) {
                workload = iterator.next();
                // Now signaled, then() runs each job at once with the runner it was queued with.
                then(workload.workload, workload.runner);
            }
        }
    }

}
