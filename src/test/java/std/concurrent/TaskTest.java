package std.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import std.Result;
import std.datasource.DSErr;

public class TaskTest {

    @Test
    public void workRunsInTheBackgroundAndContinuesOnTheMainThread() {
        Task<String> work = Task.create(Exec.inBackground(), () -> Result.ok(Exec.isMainThread() ? "main" : "background"));
        Task<String> onMain = work.whenDone(Exec.inMain(), r -> Result.ok(r.get() + (Exec.isMainThread() ? "->main" : "->background")));

        assertEquals("background->main", onMain.await().get());
    }

    @Test
    public void errorsAndExceptionsComeBackAsAsyncErr() {
        Result<Object, AsyncErr> err = Task.create(Exec.inBackground(),
                () -> Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "gone"))).await();
        assertTrue(err.isErr(AsyncErr.AsyncErrType.Failed));
        assertTrue(err.getErr().getCauseErr().get() instanceof DSErr);

        Result<Object, AsyncErr> thrown = Task.create(Exec.inBackground(), () -> {
            throw new IllegalStateException("boom");
        }).await();
        assertTrue(thrown.isErr(AsyncErr.AsyncErrType.Failed));
        assertEquals("boom", thrown.getErr().getCauseThrowable().get().getMessage());
    }

    @Test
    public void aRejectingExecutorEndsTheTaskAsIgnored() {
        ExecutorService pool = Exec.newFixedThreadPool(1, "test", Thread.NORM_PRIORITY);
        pool.shutdown();
        Task<String> before = Task.create(Exec.inBackground(), () -> Result.ok("x"));
        before.await();
        Task<String> after = before.whenDone(pool, r -> Result.ok("never"));

        assertTrue(after.await().isErr(AsyncErr.AsyncErrType.Ignored));
    }
}
