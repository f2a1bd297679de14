package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class GCDTest {

    @Test
    public void submitRunsOnNamedThreadAndCallsBack() throws Exception {
        CountDownLatch called = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        ListenableFuture<String> f = GCD.submit("gcd-test-job", () -> Thread.currentThread().getName());
        f.addCallback(new FutureCallback<String>() {
            @Override
            public void onSuccess(String r) {
                result.set(r);
                called.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                called.countDown();
            }
        });
        assertEquals("gcd-test-job", f.get(5, TimeUnit.SECONDS));
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertEquals("gcd-test-job", result.get());
    }

    @Test
    public void failureReachesGetAndCallback() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        CountDownLatch called = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        ListenableFuture<Void> f = GCD.submit("failing", () -> {
            throw boom;
        });
        f.addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void r) {
                called.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                failure.set(t);
                called.countDown();
            }
        });
        try {
            f.get(5, TimeUnit.SECONDS);
            fail("no failure");
        } catch (ExecutionException e) {
            assertSame(boom, e.getCause());
        }
        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertTrue(failure.get() instanceof ExecutionException);
        assertSame(boom, failure.get().getCause());
    }

    @Test
    public void progressCallablePublishesProgress() throws Exception {
        CountDownLatch registered = new CountDownLatch(1);
        List<Float> progress = new CopyOnWriteArrayList<>();
        ListenableProgressFuture<Float, Integer> f = GCD.submit("progress", new ProgressCallable<Float, Integer>() {
            @Override
            public Integer call() throws Exception {
                registered.await(5, TimeUnit.SECONDS);
                publishProgress(0.5f);
                notifyProgress(1f);
                return 42;
            }
        });
        f.addCallback(new FutureProgressCallback<Float, Integer>() {
            @Override
            public void onProgressUpdate(Float p) {
                progress.add(p);
            }

            @Override
            public void onSuccess(Integer result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        registered.countDown();
        assertEquals(42, (int) f.get(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.asList(0.5f, 1f), progress);
        assertEquals(1f, f.getProgress(), 0f);
    }

    @Test
    public void settableFutureCallsBackOnceSetAndAfterwards() throws Exception {
        SettableFuture<String> f = SettableFuture.create();
        CountDownLatch both = new CountDownLatch(2);
        FutureCallback<String> cb = new FutureCallback<String>() {
            @Override
            public void onSuccess(String r) {
                if ("v".equals(r)) {
                    both.countDown();
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };
        f.addCallback(cb);
        f.set("v");
        f.addCallback(cb);
        assertTrue(both.await(5, TimeUnit.SECONDS));
        assertEquals("v", f.get());
    }
}
