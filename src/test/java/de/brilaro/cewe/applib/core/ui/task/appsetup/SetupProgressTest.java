package de.brilaro.cewe.applib.core.ui.task.appsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.AbsModuleManager.ModuleState;
import de.brilaro.core.app.ModuleDependency;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The wait screen's progress: the share of started modules of the module manager and of the services that report
 * themselves as modules.
 */
public class SetupProgressTest {

    static class Module extends CWModule {
        final CountDownLatch release;

        Module(String id, CountDownLatch release, ModuleDependency... deps) {
            super(id, deps);
            this.release = release;
        }

        @Override
        protected void cwModuleCreate(CWModuleManager mgr) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        protected void cwModuleDestroy(CWModuleManager mgr) {
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void progressFollowsTheModulesAndTheFakeModules() throws Exception {
        ExecutorService exec = Executors.newFixedThreadPool(2);
        try {
            CountDownLatch setupChosen = new CountDownLatch(1);
            CWModuleManager mgr = new CWModuleManager(exec, List.of(
                    new Module("config", new CountDownLatch(0)),
                    new Module("setup", setupChosen, new ModuleDependency("config"))));
            SetupProgress.setModuleManager(mgr);
            SetupProgress.setFakeModuleState("ServiceStartScreenCategories", ModuleState.UNKOWN);

            // before the operation starts (and when it is indeterminate) there is no measurable progress
            assertEquals(-1f, SetupProgress.getProgress(), 0f);
            SetupProgress.startOperation(true);
            assertEquals(-1f, SetupProgress.getProgress(), 0f);

            SetupProgress.startOperation(false);
            mgr.start();
            // the setup module waits (for the partner choice): one of three started
            waitFor(() -> mgr.getModuleState("setup") == ModuleState.STARTING);
            assertEquals(1f / 3f, SetupProgress.getProgress(), 0.001f);

            setupChosen.countDown();
            waitFor(mgr::isDone);
            SetupProgress.setFakeModuleState("ServiceStartScreenCategories", ModuleState.STARTED);
            assertEquals(1f, SetupProgress.getProgress(), 0f);

            // a partner change runs the setup again; stopping the operation ends it
            SetupProgress.setSetupKind(SetupProgress.SetupKind.CHANGED_PARTNER);
            SetupProgress.stopOperation();
            assertEquals(-1f, SetupProgress.getProgress(), 0f);
            assertNull(SetupProgress.getSetupKind());
        } finally {
            SetupProgress.setModuleManager(null);
            exec.shutdownNow();
        }
    }
}
