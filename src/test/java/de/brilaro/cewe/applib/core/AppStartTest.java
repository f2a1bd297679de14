package de.brilaro.cewe.applib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.core.app.AbsModuleManager.ModuleState;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import std.services.Services;

/**
 * The start of the app through {@link AbsApplicationCewe}: onCreate sets up the process and declares the services;
 * the module manager export starts the modules through the {@link CFWModuleManager}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.StartApp.class)
public class AppStartTest {

    /** An app on the first commit's base application, with the configuration, cache and customization modules. */
    public static class StartApp extends AbsApplicationCewe {
        static volatile boolean sFailCache;

        @Override
        protected List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver) {
            File file = getConfigurationFile();
            List<CWModule> modules = new ArrayList<>();
            modules.add(new CWMConfiguration(this, file));
            if (sFailCache) {
                modules.add(new CWModule(CWMCache.ID, new ModuleDependency(CWMConfiguration.ID)) {
                    @Override
                    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
                        throw new CriticalModuleException("cache folder not writable");
                    }

                    @Override
                    protected void cwModuleDestroy(CWModuleManager mgr) {
                    }
                });
            } else {
                modules.add(new CWMCache(cacheObserver, new ModuleDependency(CWMConfiguration.ID)));
            }
            modules.add(new CWMCustomization(getApplicationContext(), new ModuleDependency(CWMCache.ID)));
            return modules;
        }

        @Override
        public String getCEWEVersionName() {
            return "test";
        }

        @Override
        public String getBuildFlavor() {
            return "test";
        }

        @Override
        public String getBuildAppstore() {
            return "none";
        }

        @Override
        public String getBuildPackageName() {
            return getPackageName();
        }

        @Override
        public int getAppNameResource() {
            return android.R.string.untitled;
        }

        @Override
        protected int getBlobStoreVersion() {
            return 1;
        }

        @Override
        protected JSONObject describeBuildConfig() {
            return new JSONObject();
        }
    }

    private static CFWModuleManager startModules(StartApp app) throws InterruptedException {
        AtomicReference<CFWModuleManager> ref = new AtomicReference<>();
        Services.runOnce(app, CFWModuleManager.class, ref::set);
        long end = System.currentTimeMillis() + 20000;
        while ((ref.get() == null || !ref.get().isDone()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the module manager was not exported", ref.get());
        assertTrue("the modules did not finish starting", ref.get().isDone());
        return ref.get();
    }

    @Test
    public void appStartsItsModules() throws Exception {
        StartApp.sFailCache = false;
        StartApp app = (StartApp) RuntimeEnvironment.getApplication();
        CFWModuleManager mgr = startModules(app);

        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMConfiguration.ID));
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMCache.ID));
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMCustomization.ID));
        assertTrue(app.getCEWEModuleManager() == mgr);
        // the customization took the app's default keyaccount group and is exported into the app's container
        CWMCustomization cust = mgr.getModule(CWMCustomization.class);
        assertEquals("multicustomer", cust.getConfiguration().getKeyaccountGroup());
        AtomicReference<CWMCustomization> exported = new AtomicReference<>();
        Services.runOnce(app, CWMCustomization.class, exported::set);
        for (int i = 0; i < 250 && exported.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(exported.get() == cust);
        // the marker of the legacy cache cleanup was written
        assertTrue(new File(app.getFilesDir(), "VERSION_1").exists());
    }

    @Test
    public void failingCriticalModuleStopsTheStartAndTellsTheStartFailService() throws Exception {
        StartApp.sFailCache = true;
        List<String> told = new CopyOnWriteArrayList<>();
        CFWModuleManager.CWStartupFailService service = (id, failure) -> told.add(id + ": " + failure.getMessage());
        MessageBusFactory.getStandardBus().registerServiceWeakly(CFWModuleManager.STARTUPFAIL_SERVICE,
                CFWModuleManager.CWStartupFailService.class, service);
        StartApp app = (StartApp) RuntimeEnvironment.getApplication();
        CFWModuleManager mgr = startModules(app);

        for (int i = 0; i < 250 && told.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMConfiguration.ID));
        assertEquals(ModuleState.FAILED, mgr.getModuleState(CWMCache.ID));
        // the module after the failing one is never created
        assertFalse(mgr.getModuleState(CWMCustomization.ID) == ModuleState.STARTED);
        assertNull(mgr.getModule(CWMCustomization.class).getConfiguration());
        assertEquals(List.of(CWMCache.ID + ": cache folder not writable"), told);
    }
}
