/*
 * Schedules bitmap decode jobs on a small worker pool, using a shared LinkedList as the run order.
 * add puts a job for an id at the head of the list and releases one semaphore permit; when the id
 * is not already queued, it also submits one worker. Each worker blocks for a permit, takes the
 * head job and runs it. A DecoderJob takes its result from the cache or generates it, then
 * completes every task handed out by createTask, including tasks requested after it finished.
 * prioritize and cancel act only on jobs still waiting in the list, and all list access holds the
 * mJobs monitor.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.AdvancedBitmapResult;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.TaskWithProgress;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

class AsyncBitmapPriorityQueue{
    public enum Priority {
        Lowest, Highest
    }

    private final ThreadGroup mThreads;
    private final LinkedList<DecoderJob> mJobs;
    private final Executor mExecutor;
    private final Semaphore mSemaphore;


    AsyncBitmapPriorityQueue(){
        // Workers run in their own thread group, placed under the topmost group and named after
        // this class.
        mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());
        mJobs = new LinkedList<>();

        // Leaves one core free but never drops below one worker: 8 cores give 7 workers, and 1
        // core gives 1.
        int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors()-1);
        mExecutor = Exec.from(new ForkedExecutorService(parallelism, mThreads));
        // Starts at zero, so each worker blocks until add releases a permit for a queued job.
        mSemaphore = new Semaphore(0);
    }

    /**
     * Each call submits one worker that runs at most one job and then ends. An interrupt while it
     * waits for a permit ends it silently. pull returns null once cancel has emptied the list, and
     * the worker then finishes with nothing to run.
     */
    void spawnDecoderJob(){
        mExecutor.submit(() -> {
            try {
                mSemaphore.acquire(1);

                DecoderJob job;
                synchronized (mJobs) {
                    job = pull();
                }

                if (job != null) {
                    job.execute();
                }
            }catch (InterruptedException e){
                // ignore
            }
        });
    }

    /**
     * An id that is already queued reuses its existing job, so every caller for that id shares one
     * DecoderJob and its result. The job is re-appended and then moved to the head, so the latest
     * request runs first. Every call releases a permit, but only a new id spawns a worker.
     */
    DecoderJob add(long id, DataSourcePool pool, Id dsId, BitmapLookAndFeel<?> lnF, BitmapLookAndFeel.BitmapLoader loader){
        DecoderJob job;
        synchronized (mJobs){
            job = pull(id);

            if (job == null){
                job = new DecoderJob( id,pool, dsId, lnF, loader);

                spawnDecoderJob();

            }

            mJobs.addLast(job);
            mSemaphore.release(1);
            prioritize(id, Priority.Highest);
        }
        return job;
    }

    /**
     * Linear scan that removes and returns the first job with this id, or null. A job a worker has
     * already taken is no longer found here.
     */
    @Nullable private DecoderJob pull(long id){
        synchronized (mJobs) {
            for (Iterator<DecoderJob> it = mJobs.iterator(); it.hasNext(); ) {
                DecoderJob next = it.next();
                if (next.mId == id) {
                    it.remove();
                    return next;
                }

            }
            return null;
        }
    }

    @Nullable private DecoderJob pull(){
        synchronized (mJobs) {
            if (mJobs.size() > 0) {
                return mJobs.removeFirst();
            } else {
               return null;
            }
        }
    }

    /**
     * Does nothing for an id not in the list, such as a job that is already running or finished.
     */
    void prioritize(long id, Priority priority){
        synchronized (mJobs) {
            DecoderJob job = pull(id);
            if (job == null){
                return;
            }

            switch (priority) {
                case Lowest:
                    mJobs.addLast(job);
                    return;
                case Highest:
                    mJobs.addFirst(job);
                    return;
            }
        }
    }

    /**
     * Removes a waiting job and interrupts its tasks. A job a worker has already taken is not in
     * the list, so this does not reach it.
     */
    void cancel(long id){
        synchronized (mJobs) {
            DecoderJob job = pull(id);
            if (job != null) {
                job.cancel();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        synchronized (mJobs){
            for (DecoderJob decoderJob : mJobs) {
                sb.append(decoderJob.mDSId.toDebug());
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    static class DecoderJob implements Interruptible {
        private final long mId;
        private final DataSourcePool mPool;
        private final Id mDSId;
        private final BitmapLookAndFeel<?> mLnF;
        private final BitmapLookAndFeel.BitmapLoader mLoader;
        /**
         * Holds every task handed out for this job. Its monitor also guards mResult.
         */
        private final List<TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float>> mTasks;
        private TaskWithProgress<AdvancedBitmapResult, Float> mGenerateTask;
        private AdvancedBitmapResult mResult = null;


        private DecoderJob(long id, DataSourcePool pool, Id dsId, BitmapLookAndFeel<?> lnF, BitmapLookAndFeel.BitmapLoader loader) {
            mId = id;
            mPool = pool;
            mDSId = dsId;
            mLnF = lnF;
            mLoader = loader;
            mTasks = new ArrayList<>();
        }

        /**
         * A task created after execute has stored mResult is completed at once; one created
         * earlier is completed by execute's loop. Both paths hold mTasks, so no task misses the
         * result.
         */
        public TaskWithProgress<AdvancedBitmapResult, Float> createTask(){
            synchronized (mTasks) {
                TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> task = TaskWithProgress.SettableTaskWithProgress.create();
                mTasks.add(task);
                if (mResult != null) {
                    task.set(Result.ok(mResult));
                }
                return task;
            }
        }

        private void execute(){
            AdvancedBitmapResult advancedBitmapResult = mLnF.decodeThumbnail(mPool, mDSId);
            // A null from decodeThumbnail sends the job to full generation. A failed generation is
            // wrapped in a failed AdvancedBitmapResult, so every task below is completed with an
            // ok Result that carries the failure inside.
            if (advancedBitmapResult == null) {
                // no cache, so we must recompute
                mGenerateTask = mLnF.asyncExecute(mPool, mDSId, mLoader);
                Result<AdvancedBitmapResult, ? extends Err> result = mGenerateTask.await();
                if (result.isOk()) {
                    advancedBitmapResult = result.get();
                } else {
                    advancedBitmapResult = AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, result.getErr()));
                }
            }

            synchronized (mTasks) {
                mResult = advancedBitmapResult;
                for (TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> task : mTasks) {
                    task.set(Result.ok(advancedBitmapResult));
                }
            }
        }

        /**
         * Interrupts the generation if it has started, then every task handed out so far.
         */
        void cancel(){
            synchronized (mTasks){
                if (mGenerateTask != null) {
                    mGenerateTask.interrupt();
                }

                for (TaskWithProgress.SettableTaskWithProgress<AdvancedBitmapResult, Float> task : mTasks){
                    task.interrupt();
                }
            }
        }

        @Override
        public void interrupt() {
            cancel();
        }
    }
}
