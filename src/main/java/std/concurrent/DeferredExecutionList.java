package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;

/**
 * Collects tasks with their executors until {@link #execute()} is called; from then on, added
 * tasks are submitted at once. A task its executor rejects ends with the executor's error.
 */
final class DeferredExecutionList {
    private final List<Object[]> mPending = new ArrayList<>();
    private boolean mExecuted;

    void addOrExecute(Executor executor, Task<?> task) {
        synchronized (this) {
            if (!mExecuted) {
                mPending.add(new Object[]{executor, task});
                return;
            }
        }
        submit(executor, task);
    }

    /**
     * Submits everything queued, in the order it came; later calls do nothing.
     */
    void execute() {
        List<Object[]> pending;
        synchronized (this) {
            if (mExecuted) {
                return;
            }
            mExecuted = true;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Object[] p : pending) {
            submit((Executor) p[0], (Task<?>) p[1]);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void submit(Executor executor, Task<?> task) {
        Task.InternalFutureTask future = task.getFuture();
        Result<None, AsyncErr> res = executor.submit(future);
        if (res.hasErr()) {
            future.set(Result.err(res.getErr()));
        }
    }
}
