package de.brilaro.cewe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

import de.brilaro.core.app.AbsModuleManager.ModuleState;
import de.brilaro.core.app.ModuleDependency;

public class CWModuleManagerTest {

    private final ExecutorService mExec = Executors.newFixedThreadPool(4);
    private final List<String> mCreated = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        mExec.shutdownNow();
    }

    private class TestModule extends CWModule {
        private final int mPriority;
        private final boolean mFail;

        TestModule(String id, int priority, boolean fail, ModuleDependency... deps) {
            super(id, deps);
            mPriority = priority;
            mFail = fail;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
            if (mFail) {
                throw new CriticalModuleException(new IllegalStateException(getId() + " is broken"));
            }
            mCreated.add(getId());
        }

        @Override
        protected void cwModuleDestroy(CWModuleManager mgr) {
        }
    }

    /**
     * A subclass, looked up through its base class like the app's resources module.
     */
    private class SpecialModule extends TestModule {
        SpecialModule(String id, ModuleDependency... deps) {
            super(id, 0, false, deps);
        }
    }

    private static class RecordingManager extends CWModuleManager {
        volatile CWModule mFailedModule;
        volatile CriticalModuleException mFailure;

        RecordingManager(ExecutorService executor, List<CWModule> modules) {
            super(executor, modules);
        }

        @Override
        protected void onModuleFailed(CWModule module, CriticalModuleException failure) {
            mFailedModule = module;
            mFailure = failure;
        }
    }

    private static void awaitDone(CWModuleManager mgr) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!mgr.isDone()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("start did not end: " + mgr.getModuleStates());
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void startsModulesInDependencyOrder() throws InterruptedException {
        // given last-to-first: finish needs workspace and fonts, both need config
        TestModule finish = new TestModule("finish", 0, false, new ModuleDependency("workspace"), new ModuleDependency("fonts"));
        TestModule workspace = new TestModule("workspace", 0, false, new ModuleDependency("config"));
        SpecialModule fonts = new SpecialModule("fonts", new ModuleDependency("config"));
        TestModule config = new TestModule("config", 0, false);
        CWModuleManager mgr = new CWModuleManager(mExec, Arrays.asList(finish, workspace, fonts, config));
        mgr.start();
        awaitDone(mgr);

        assertEquals(4, mCreated.size());
        assertEquals("config", mCreated.get(0));
        assertEquals("finish", mCreated.get(3));
        assertEquals(ModuleState.STARTED, mgr.getModuleState("finish"));
        assertSame(fonts, mgr.getModule(SpecialModule.class));
        assertSame(finish, mgr.getModule(TestModule.class));
        assertNull(mgr.getModule(String.class));
    }

    @Test
    public void higherPriorityStartsFirstAmongReadyModules() throws InterruptedException {
        ExecutorService single = Executors.newSingleThreadExecutor();
        try {
            CWModuleManager mgr = new CWModuleManager(single, Arrays.asList(
                    new TestModule("low", 0, false), new TestModule("high", 100, false)));
            mgr.start();
            awaitDone(mgr);
            assertEquals(Arrays.asList("high", "low"), mCreated);
        } finally {
            single.shutdownNow();
        }
    }

    @Test
    public void failingCriticalModuleStopsTheStartAndSaysWhich() throws InterruptedException {
        TestModule config = new TestModule("config", 0, false);
        TestModule broken = new TestModule("broken", 0, true, new ModuleDependency("config"));
        TestModule after = new TestModule("after", 0, false, new ModuleDependency("broken"));
        RecordingManager mgr = new RecordingManager(mExec, Arrays.asList(config, broken, after));
        mgr.start();
        awaitDone(mgr);

        assertEquals(Collections.singletonList("config"), mCreated);
        assertSame(broken, mgr.mFailedModule);
        assertTrue(mgr.mFailure.getCause().getMessage().contains("broken"));
        assertEquals(ModuleState.FAILED, mgr.getModuleState("broken"));
        assertEquals(ModuleState.WAITING, mgr.getModuleState("after"));
    }

    @Test
    public void runtimeFailureAndCyclesAreReportedToo() throws InterruptedException {
        CWModule throwing = new TestModule("throwing", 0, false) {
            @Override
            protected void cwModuleCreate(CWModuleManager mgr) {
                throw new IllegalArgumentException("unexpected");
            }
        };
        RecordingManager mgr = new RecordingManager(mExec, Collections.singletonList(throwing));
        mgr.start();
        awaitDone(mgr);
        assertSame(throwing, mgr.mFailedModule);
        assertTrue(mgr.mFailure.getCause() instanceof IllegalArgumentException);

        RecordingManager cyclic = new RecordingManager(mExec, Arrays.asList(
                new TestModule("a", 0, false, new ModuleDependency("b")),
                new TestModule("b", 0, false, new ModuleDependency("a"))));
        cyclic.start();
        awaitDone(cyclic);
        assertTrue(cyclic.mFailure.getMessage().contains("cyclic"));
        assertTrue(mCreated.isEmpty());
    }

    @Test
    public void resetAllowsAStartAgain() throws InterruptedException {
        CWModuleManager mgr = new CWModuleManager(mExec, Collections.singletonList(new TestModule("only", 0, false)));
        mgr.start();
        awaitDone(mgr);
        mgr.reset();
        assertEquals(ModuleState.UNKOWN, mgr.getModuleState("only"));
        mgr.start();
        awaitDone(mgr);
        assertEquals(Arrays.asList("only", "only"), mCreated);
    }
}
