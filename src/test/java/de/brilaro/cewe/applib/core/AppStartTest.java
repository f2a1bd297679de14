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
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsLogger;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.cewefotowelt.GlobalConfig;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.core.i18n.CountryCode;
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

    /** An app on the base application, with the configuration, cache and customization modules. */
    public static class StartApp extends AbsApplicationCewe {
        static volatile boolean sFailCache;

        @Override
        protected List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver) {
            File file = getConfigurationFile();
            List<CWModule> modules = new ArrayList<>();
            modules.add(new CWMAnalytics(cacheObserver, GlobalConfig.BUILD, this, file));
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
            modules.add(new CWMCustomization(getApplicationContext(), new ModuleDependency(CWMCache.ID), new ModuleDependency(CWMAnalytics.ID)));
            modules.add(new CWMSetup(this, ShippingGroup.PHOTOBOOK.getId(), new ModuleDependency(CWMConfiguration.ID), new ModuleDependency(CWMCustomization.ID)));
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

    /** Exports the module manager (it starts the modules) and waits until the condition holds. */
    private static CFWModuleManager startModules(StartApp app, java.util.function.Predicate<CFWModuleManager> until) throws InterruptedException {
        AtomicReference<CFWModuleManager> ref = new AtomicReference<>();
        Services.runOnce(app, CFWModuleManager.class, ref::set);
        waitFor(() -> ref.get() != null && until.test(ref.get()));
        return ref.get();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static <T> T exported(StartApp app, Class<T> type) throws InterruptedException {
        AtomicReference<T> ref = new AtomicReference<>();
        Services.runOnce(app, type, ref::set);
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    @Test
    public void appStartsItsModulesAndWaitsForThePartnerChoice() throws Exception {
        StartApp.sFailCache = false;
        StartApp app = (StartApp) RuntimeEnvironment.getApplication();
        // a fresh install: the setup module waits for the partner choice
        CFWModuleManager mgr = startModules(app, m -> m.getModuleState(CWMSetup.ID) == ModuleState.STARTING);
        assertTrue(app.getCEWEModuleManager() == mgr);
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMAnalytics.ID));
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMConfiguration.ID));
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMCache.ID));
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMCustomization.ID));
        assertFalse(mgr.isDone());
        // the analytics (logger and the stand-ins) and the customization are exported into the app's container
        AnalyticsDelegateList analytics = exported(app, AnalyticsDelegateList.class);
        assertNotNull(analytics.getAnalytics(AnalyticsLogger.class));
        CWMCustomization cust = exported(app, CWMCustomization.class);
        assertTrue(cust == mgr.getModule(CWMCustomization.class));
        assertEquals("multicustomer", cust.getConfiguration().getKeyaccountGroup());

        // the partner is chosen: the setup is written and the start goes on
        CWMSetup setup = exported(app, CWMSetup.class);
        CWMSetup.finishSetup(app, mgr, 1234, CountryCode.DE, AbsAnalyticsCewe.PartnerSelectionType.MANUAL);
        setup.setupFinished();
        waitFor(mgr::isDone);
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMSetup.ID));
        assertTrue(setup.getConfiguration().isSetupComplete());
        assertTrue(de.brilaro.core.collections.TypedMap.loadOrCreate(app.getConfigurationFile())
                .get("XTCI_KEYACCOUNT_ID").contains("1234"));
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
        CFWModuleManager mgr = startModules(app, CWModuleManager::isDone);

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
