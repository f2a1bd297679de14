package de.brilaro.core.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An executor with one thread where only the latest waiting task is kept: a new task replaces (and
 * cancels) the one still waiting, the running task is not touched.
 */
public class SingleTaskExecutor extends ThreadPoolExecutor {

    public SingleTaskExecutor(ThreadFactory factory) {
        super(1, 1, 0, TimeUnit.MILLISECONDS, new LatestOnlyQueue(), factory);
    }

    private static class LatestOnlyQueue extends LinkedBlockingQueue<Runnable> {
        @Override
        public synchronized boolean offer(Runnable r) {
            Runnable old;
            while ((old = poll()) != null) {
                if (old instanceof Future) {
                    ((Future<?>) old).cancel(false);
                }
            }
            return super.offer(r);
        }
    }
}
