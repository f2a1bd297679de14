package de.brilaro.core.concurrent.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of up to {@code parallelism} daemon threads, all in the given thread group; idle threads end after a
 * while.
 */
public class ForkedExecutorService extends ThreadPoolExecutor {

    public ForkedExecutorService(int parallelism, ThreadGroup group) {
        super(parallelism, parallelism, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new GroupThreadFactory(group));
        allowCoreThreadTimeOut(true);
    }

    private static class GroupThreadFactory implements ThreadFactory {
        private final ThreadGroup mGroup;
        private final AtomicInteger mCount = new AtomicInteger();

        GroupThreadFactory(ThreadGroup group) {
            mGroup = group;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(mGroup, r, mGroup.getName() + "-" + mCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
