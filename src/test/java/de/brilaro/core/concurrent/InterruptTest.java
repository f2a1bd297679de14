package de.brilaro.core.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import de.brilaro.core.lang.InterruptedRuntimeException;

public class InterruptTest {

    @Test
    public void recognisesInterruptsInTheTrace() {
        assertTrue(Interrupt.isInterrupt(new InterruptedRuntimeException()));
        assertFalse(Interrupt.isInterrupt(new IOException(new InterruptedException())));
        assertTrue(Interrupt.traceContainsInterrupt(new IOException(new InterruptedException())));
        assertFalse(Interrupt.traceContainsInterrupt(new IOException("plain")));
    }

    @Test(expected = InterruptedException.class)
    public void checkThrowsWhenInterrupted() throws InterruptedException {
        Thread.currentThread().interrupt();
        try {
            Interrupt.check();
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void killThreadEndsASleepingThread() throws InterruptedException {
        Thread sleeper = Forked.fork(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // ends
            }
        });
        Interrupt.killThread(sleeper);
        assertFalse(sleeper.isAlive());
    }

    @Test
    public void switchThreadKillsTargetThenRuns() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        Thread target = Forked.fork(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // ends
            }
        });
        Thread t = ThreadUtils.switchThread(target, () -> {
            if (!target.isAlive()) {
                ran.countDown();
            }
        });
        assertNotNull(t);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNull(ThreadUtils.getUppermostThreadGroup().getParent());
    }

    @Test
    public void simpleConditionWaitsForSignalOrTimeout() throws InterruptedException {
        SimpleCondition c = new SimpleCondition();
        assertFalse(c.await(50));
        Forked.fork(c::signal);
        assertTrue(c.await(5_000));
        assertTrue(c.isSignaled());
        c.reset();
        assertFalse(c.isSignaled());
    }
}
