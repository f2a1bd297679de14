package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import std.Panic;

public class ForkedTest {

    @Test
    public void runsAllJobsInParallel() throws InterruptedException {
        // four jobs meet at a latch: they only pass when they run at the same time
        CountDownLatch together = new CountDownLatch(4);
        Set<String> threads = ConcurrentHashMap.newKeySet();
        List<Forked.Job> jobs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            jobs.add(() -> {
                threads.add(Thread.currentThread().getName());
                together.countDown();
                if (!together.await(5, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("jobs did not run in parallel");
                }
            });
        }
        Forked.forked(jobs, 4);
        assertEquals(4, threads.size());
        for (String name : threads) {
            assertTrue(name, name.startsWith("forked."));
        }
    }

    @Test
    public void firstFailureIsRethrownAndStopsTheRest() throws InterruptedException {
        AtomicInteger ran = new AtomicInteger();
        RuntimeException boom = new IllegalStateException("boom");
        List<Forked.Job> jobs = new ArrayList<>();
        jobs.add(() -> {
            ran.incrementAndGet();
            throw boom;
        });
        for (int i = 0; i < 5; i++) {
            jobs.add(ran::incrementAndGet);
        }
        try {
            Forked.forked(jobs, 1);
            fail("no failure");
        } catch (RuntimeException e) {
            assertSame(boom, e);
        }
        assertEquals(1, ran.get());
    }

    @Test
    public void panicIsHandedBackWrapped() throws InterruptedException {
        Panic panic = new Panic("panic");
        try {
            Forked.forked(Collections.singletonList(() -> {
                throw panic;
            }), 2);
            fail("no failure");
        } catch (RuntimeException e) {
            assertSame(panic, e.getCause());
        }
    }

    @Test
    public void withoutThrowingFailuresAreOnlyLogged() throws InterruptedException {
        AtomicInteger ran = new AtomicInteger();
        List<Forked.Job> jobs = new ArrayList<>();
        jobs.add(() -> {
            throw new IllegalStateException("logged only");
        });
        for (int i = 0; i < 3; i++) {
            jobs.add(ran::incrementAndGet);
        }
        Forked.forked(jobs, 1, new Forked.ForkedConfig(false));
        assertEquals(3, ran.get());
    }

    @Test
    public void interruptedJobEndsTheRunWithoutError() throws InterruptedException {
        AtomicInteger ran = new AtomicInteger();
        List<Forked.Job> jobs = new ArrayList<>();
        jobs.add(() -> {
            throw new InterruptedException();
        });
        jobs.add(ran::incrementAndGet);
        Forked.forked(jobs, 1);
        assertEquals(0, ran.get());
        assertFalse(Thread.currentThread().isInterrupted());
    }
}
