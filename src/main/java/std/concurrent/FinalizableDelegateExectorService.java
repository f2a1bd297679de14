package std.concurrent;

import java.lang.ref.Cleaner;

import std.None;
import std.Result;

/**
 * Hands all calls to a delegate and shuts the delegate down once this wrapper is no longer
 * reachable, so a forgotten pool does not keep its threads.
 */
final class FinalizableDelegateExectorService implements ExecutorService {
    private static final Cleaner CLEANER = Cleaner.create();

    private final ExecutorService mDelegate;

    FinalizableDelegateExectorService(ExecutorService delegate) {
        mDelegate = delegate;
        CLEANER.register(this, delegate::shutdown);
    }

    @Override
    public void shutdown() {
        mDelegate.shutdown();
    }

    @Override
    public void shutdownNow() {
        mDelegate.shutdownNow();
    }

    @Override
    public Result<None, AsyncErr> submit(Runnable runnable) {
        return mDelegate.submit(runnable);
    }
}
