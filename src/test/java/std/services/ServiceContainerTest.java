package std.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import std.concurrent.AsyncErr;

public class ServiceContainerTest {

    public interface Foo {
    }

    public interface Bar {
    }

    static final class Holder implements ServiceContainerHolder {
        final ServiceContainer mContainer = ServiceContainer.create();

        @Override
        public ServiceContainer getServiceContainer() {
            return mContainer;
        }
    }

    @Test
    public void modulesStartInDependencyOrderAndEventsFire() throws Exception {
        Holder h = new Holder();
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch ran = new CountDownLatch(1);
        CountDownLatch eventStarted = new CountDownLatch(1);

        ServiceContainer.DeclaredModule top = h.mContainer.declare(new ServiceDSL.Module() {
            ServiceDSL.require<Bar> bar;
            ServiceDSL.run run = () -> {
                order.add("run:" + bar.require());
                ran.countDown();
            };
        });
        h.mContainer.declare(new ServiceDSL.Module() {
            ServiceDSL.require<Foo> foo;
            ServiceDSL.export<Bar> bar = () -> {
                order.add("bar:" + (foo.require() != null));
                return new Bar() {
                    @Override
                    public String toString() {
                        return "bar";
                    }
                };
            };
        });
        h.mContainer.declare(new ServiceDSL.Module() {
            ServiceDSL.export<Foo> foo = () -> {
                order.add("foo");
                return new Foo() {
                };
            };
        });
        h.mContainer.declare(new ServiceDSL.Module() {
            ServiceDSL.event whenFoo = ServiceDSL.Events.startIf(Foo.class, ServiceContainer.ServiceStatus.Running);
            ServiceDSL.run run = eventStarted::countDown;
        });

        top.start();

        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("foo", "bar:true", "run:bar"), new ArrayList<>(order));
        assertTrue(eventStarted.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void runOnceGetsWhatProvideExports() throws Exception {
        Holder h = new Holder();
        Foo foo = new Foo() {
        };
        AtomicReference<Foo> got = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);

        Services.provide(h, foo);
        Services.runOnce(h, Foo.class, f -> {
            got.set(f);
            ran.countDown();
        });

        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertSame(foo, got.get());
    }

    @Test
    public void aRunOnceOnAStateRunsOnce() throws Exception {
        Holder h = new Holder();
        java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();
        CountDownLatch ran = new CountDownLatch(1);
        Services.runOnce(h, ServiceDSL.ifExport(Foo.class, ServiceContainer.ServiceStatus.Running), () -> {
            runs.incrementAndGet();
            ran.countDown();
        });

        Services.provide(h, new Foo() {
        }).start();

        assertTrue(ran.await(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertEquals(1, runs.get());
    }

    @Test
    public void aScannedExecutorIsNotAWant() {
        List<DeclarationScanner.Declaration> decls = new ImplDeclarationScanner(null).scan(new ServiceDSL.Module() {
            std.concurrent.Executor executor = r -> null;
            std.Optional<Foo> foo;
        });
        int wants = 0;
        for (DeclarationScanner.Declaration d : decls) {
            if (d.getType() == DeclarationScanner.DeclarationType.Want) {
                assertEquals(Foo.class, ((DeclarationScanner.DeclarationWant) d).getDeclaredType());
                wants++;
            }
        }
        assertEquals(1, wants);
    }

    @Test
    public void aFailingModuleReportsItsError() throws Exception {
        Holder h = new Holder();
        CountDownLatch failed = new CountDownLatch(1);
        h.mContainer.registerModuleStatusReceiver(m -> {
            if (m.getStatus() == ServiceContainer.ServiceStatus.Failed) {
                failed.countDown();
            }
        });
        ServiceContainer.DeclaredModule broken = h.mContainer.declare(new ServiceDSL.Module() {
            ServiceDSL.export<Foo> foo = () -> {
                throw new IllegalStateException("no foo today");
            };
        });

        broken.start();

        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals(ServiceContainer.ServiceStatus.Failed, broken.getStatus());
        ServiceContainer.ModuleError error = broken.getErrors().get(0);
        assertTrue(error.getError() instanceof AsyncErr);
        assertEquals(AsyncErr.AsyncErrType.Failed, error.getError().getType());
        assertEquals("no foo today", error.getError().getCauseThrowable().get().getMessage());
    }
}
