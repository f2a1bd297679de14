package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;

import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The AsyncBitmap provides a way to load bitmaps in a multithreaded
 * environment and handle the result in a callback.
 * <ul>
 * <li>Lifecycle of this instance is:</li>
 * <li>1. create() - create this instance</li>
 * <li>2. onResume() - adopt priorities (only for active ones)</li>
 * <li>3. {@link #load(DataSourcePool, Id, BitmapLookAndFeel, BitmapLookAndFeel.BitmapLoader, Optional)}- starts a new probably asynchronous task, or cancels currently running
 * and starts a new one</li>
 * <p>
 * all callbacks happen in the main thread.
 * </p>
 */
public final class AsyncBitmap implements Destroyable {

    /**
     * Never read; the debug tag is stored but not logged anywhere here.
     */
    private final static boolean DEBUG = false;
    /**
     * Shared by all instances so that a generation is unique across them, because every instance's
     * decoder jobs go into the one static queue keyed by generation.
     */
    private final static AtomicInteger GLOBAL_IDS = new AtomicInteger();
    private final static AsyncBitmapPriorityQueue sQueue = new AsyncBitmapPriorityQueue();
    /**
     * Worker threads of all instances are grouped under the uppermost thread group.
     */
    private static ThreadGroup sThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "asyncBitmap");
    private final BitmapResultLifecycleCallback mCallback;
    private final Executor mPostExecutor;
    private final List<Interruptible> mPending;
    private final LinkedList<Action> mActions;
    private Executor mDefaultExecutor;
    private boolean mDestroyed;
    private AtomicBoolean mEndThread = new AtomicBoolean(false);
    private AtomicBoolean mThreadRunning = new AtomicBoolean(false);
    private String mDebugTag;
    @Nullable
    private IBitmap mCurrentBitmap;
    private int mCurrentGeneration;
    @Nullable
    private BitmapJob mCurrentJob;

    private AsyncBitmap(BitmapResultLifecycleCallback callback, Executor executor) {
        mCallback = callback;
        mPostExecutor = executor;
        mDefaultExecutor = Exec.inLimitedBackground();
        mPending = new ArrayList<>();
        mActions = new LinkedList<>();

    }

    private void post(Runnable runnable) {
        mPostExecutor.submit(runnable);
    }

    /**
     * Creates a new AsyncBitmap instance. Be careful, the resolved result is posted on the callback in the main thread
     * by default
     */
    public static AsyncBitmap create(BitmapResultLifecycleCallback callback) {
        return create(Exec.inMain(), callback);
    }

    private static AsyncBitmap create(Executor caller, BitmapResultLifecycleCallback callback) {
        return new AsyncBitmap(callback, caller);
    }

    /**
     * Called only from addAction while holding the mActions lock, so this check-then-set cannot
     * start two workers for one instance.
     */
    private void spawnWorker() {
        if (!mThreadRunning.get()) {
            mThreadRunning.set(true);
            new Thread(sThreads, new MyRunnable(mEndThread, mActions, mThreadRunning), "asyncBitmapActions").start();
        }
    }

    /**
     * Actions run one at a time in FIFO order on this instance's worker. The worker clears
     * mThreadRunning under the same lock, so an action added as the worker exits still gets a new
     * worker.
     */
    private void addAction(Action action) {
        synchronized (mActions) {
            mActions.add(action);
            mActions.notifyAll();
            if (!mThreadRunning.get()) {
                spawnWorker();
            }
        }
    }

    public void setDebugTag(String tag) {
        mDebugTag = tag;
    }

    /**
     * Loads the bitmap from the given resource id.
     */
    public synchronized void load(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lookAndFeel, Optional<?> tag) {
        // The given pool is used as is only if it has a cache. Otherwise a pool created from it
        // receives the VFS cache, and the caller's pool is not given one here.
        if (!pool.getCache().isPresent()) {
            pool = DataSourcePool.create(pool);
            pool.setCache(VFS.getCache());
        }

        load(pool, id, lookAndFeel, StandardBitmapLoader.EXACT, tag);
    }

    /**
     * Loads the bitmap from the given resource path.
     */
    public synchronized void load(DataSourcePool pool, DataSource ds, Path path, BitmapLookAndFeel<?> lookAndFeel, Optional<?> tag) {
        if (!pool.getCache().isPresent()) {
            pool = DataSourcePool.create(pool);
            pool.setCache(VFS.getCache());
        }
        // An unresolvable path still becomes an id, so the load goes ahead and its outcome reaches
        // the callback.
        Result<Id, DSErr> res = DS.resolveId(ds, path);
        load(pool, res.hasErr() ? path.toId("not resolvable") : res.get(), lookAndFeel, StandardBitmapLoader.EXACT, tag);
    }

    public synchronized void load(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lookAndFeel, BitmapLookAndFeel.BitmapLoader loader, Optional<?> tag) {
        loadInternal(pool, id, lookAndFeel, loader, tag);
    }

    private synchronized void loadInternal(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lookAndFeel, BitmapLookAndFeel
            .BitmapLoader loader, Optional<?> tag) {
        // All state changes happen on the post executor, so mCurrentGeneration, mPending and
        // mCurrentBitmap are only touched there.
        post(() -> {
            if (mDestroyed) {
                return;
            }

            // to manage priorities afterwards
            mCurrentGeneration = GLOBAL_IDS.incrementAndGet();

            // interrupt the running decode so the worker does not wait for an obsolete result
            for (Interruptible i : mPending) {
                i.interrupt();
            }
            mPending.clear();

            // Captured so the result can be checked against any load, cancel or destroy that
            // happens later.
            final int myGen = mCurrentGeneration;

            // reset any previous job
            addAction(() -> post(() -> {
                mCallback.onLoadStart();
                IBitmap bmp = mCurrentBitmap;
                mCurrentBitmap = null;
                if (bmp != null) {
                    // The old bitmap is destroyed in a later post, after onLoadStart has run.
                    post(bmp::destroy);
                }
                mCurrentJob = null;
            }));

            addAction(() -> {
                AsyncBitmapPriorityQueue.DecoderJob job = sQueue.add(myGen, pool, id, lookAndFeel, loader);
                TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult,
                        Float> task = job.createTask();

                // post new job to main thread: interrupt the pending, and submit the new one
                post(() -> {
                    for (Interruptible i : mPending) {
                        i.interrupt();
                    }
                    mPending.clear();
                    mPending.add(job);
                    mCurrentJob = new BitmapJob(pool, id, lookAndFeel, loader, tag, task);
                });

                // Blocks the worker until the decode ends or is interrupted, so the next queued
                // action (such as another load's reset) waits for it.
                Result<BitmapLookAndFeel.AdvancedBitmapResult, ? extends Err> result = task.await();

                post(() -> {
                    // The reset action always runs and posts before this job's result, so a bitmap
                    // still being held here breaks the ordering invariant.
                    if (mCurrentBitmap != null) {
                        throw new Panic();
                    }

                    // Example: load gives myGen 7, then cancel moves mCurrentGeneration to 8, so
                    // the result of 7 is reported as cancelled.
                    if (myGen != mCurrentGeneration) {
                        // outdated result: report it as cancelled and release the offered bitmap
                        mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult.cancelled(), tag);
                        if (result.isOk() && result.get().getBitmap().isPresent()) {
                            result.get().getBitmap().get().destroy();
                        }

                    } else {
                        if (result.hasErr()) {
                            mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult
                                    .failed(new DecErr(DecErrType.Executor, result.getErr())), tag);
                        } else {
                            mCallback.onLoadComplete(result.get(), tag);
                            mCurrentBitmap = result.get().getBitmap().asNullable();
                        }
                        mPending.clear();
                    }

                });
            });
        });
    }

    @Override
    public void destroy() {
        destroy(false);
    }

    public synchronized void destroy(boolean shouldReleaseMainThread) {
        if (mDestroyed) {
            return;
        }

        post(() -> {
            // The outer mDestroyed check can pass several times before any post runs. This second
            // check ensures teardown runs only once.
            synchronized (this) {
                if (mDestroyed) {
                    return;
                }
                mDestroyed = true;
            }

            // Bumping the generation makes any result still in flight report as cancelled and have
            // its bitmap destroyed.
            mCurrentGeneration = GLOBAL_IDS.incrementAndGet();

            // final flush, to avoid invoking callbacks
            for (Interruptible i : mPending) {
                i.interrupt();
            }
            mPending.clear();

            // queue destroy; onDestroy is only called when the main thread is not released
            addAction(() -> {
                // When called from finalize, no callback is posted and the held bitmap is not
                // destroyed here.
                if (!shouldReleaseMainThread) {
                    post(() -> {
                        mCallback.onDestroy();
                        if (mCurrentBitmap != null) {
                            mCurrentBitmap.destroy();
                            mCurrentBitmap = null;
                        }
                    });
                }

                // Queued after all earlier actions, so the worker ends only after they have run.
                mEndThread.set(true);
            });
        });
    }

    public synchronized void cancel() {
        post(() -> {
            // results of jobs started before are reported as cancelled
            mCurrentGeneration = GLOBAL_IDS.incrementAndGet();

            // cancels in this way any pending jobs
            for (Interruptible i : mPending) {
                i.interrupt();
            }
            mPending.clear();
        });
    }

    public synchronized void onResume() {
        if (mCurrentJob != null) {
            // Uses the latest generation, which matches the queued job only while no cancel or
            // destroy has followed the load.
            sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Highest);
        }

    }

    public synchronized void onPause() {
        if (mCurrentJob != null) {
            sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Lowest);
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected synchronized void finalize() throws Throwable {
        try {
            // Passes true so that finalization never posts onDestroy to the main thread.
            if (!mDestroyed) {
                destroy(true);
            }
        } finally {
            super.finalize();
        }

    }

    private static class BitmapJob {
        private final DataSourcePool mPool;
        private final Id mId;
        private final BitmapLookAndFeel<?> mLnF;
        private final BitmapLookAndFeel.BitmapLoader mLoader;
        private final Optional<?> mTag;
        private final TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> mTask;

        BitmapJob(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lookAndFeel, BitmapLookAndFeel
                .BitmapLoader loader, Optional<?> tag, TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float>
                          task) {
            mPool = pool;
            mId = id;
            mLnF = lookAndFeel;
            mLoader = loader;
            mTag = tag;
            mTask = task;
        }

    }

    interface Action extends Runnable {

    }

    private static class MyRunnable implements Runnable {
        AtomicBoolean mEndThread;
        List<Action> mActions;
        AtomicBoolean mRunning;

        MyRunnable(AtomicBoolean endThread, List<Action> actions, AtomicBoolean running) {
            mEndThread = endThread;
            mActions = actions;
            mRunning = running;
        }

        private Action getAction() throws InterruptedException {
            synchronized (mActions) {
                // A spurious wakeup is handled by the second size check.
                if (mActions.size() == 0) {
                    // wait 1ms at most or when explicitely woken up by a new action
                    mActions.wait(1);
                }
                // Still empty after at most 1 ms: this ends the worker instead of letting it idle.
                if (mActions.size() == 0) {
                    throw new InterruptedException();
                }
                return mActions.remove(0);
            }
        }

        @Override
        public void run() {
            while (!mEndThread.get()) {
                try {
                    final Action action;
                    synchronized (mActions) {
                        try {
                            action = getAction();
                        } catch (InterruptedException e) {
                            // no more actions: the worker ends, a new one is spawned with the next action
                            mRunning.set(false);
                            return;
                        }
                    }
                    action.run();
                } catch (Throwable t) {
                    LoggerFactory.getLogger(getClass()).error("failed to run action ", t);
                }
            }
        }
    }


    public interface BitmapResultLifecycleCallback {

        /**
         * onLoadStart is called on the post executor when a new load begins
         */
        void onLoadStart();

        /**
         * Reports the loading progress.
         */
        void onLoading(float f);

        /**
         * The result may contain a cancelled state or a decoding error.
         */
        void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult result, Optional<?> tag);

        /**
         * Called when this instance is destroyed.
         */
        void onDestroy();
    }


}
