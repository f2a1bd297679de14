package std.concurrent;

/**
 * An {@link Executor} that can be stopped.
 */
public interface ExecutorService extends Executor {
    /**
     * Runs the queued tasks and takes no new ones.
     */
    void shutdown();

    /**
     * Drops the queued tasks, interrupts the running ones and takes no new ones.
     */
    void shutdownNow();
}
