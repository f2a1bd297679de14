package de.brilaro.cewe.applib.core.modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.TestRepos;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * The compaction step of the app's start: whether the resource store wants compacting, and the signal that lets the
 * start go on to the first real screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class ResourcesWizCompacterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class HostActivity extends WDYActivity<WDYApplication> {
        UIController<HostActivity> controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            controller = new UIController<HostActivity>(castEvents(), null, null) {
                @Override
                public void switchToUIStateStart(UIStates.UIDirection direction) {
                }

                @Override
                public void restartModules() {
                }

                @Override
                public void resetApplication() {
                }
            };
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private ServiceActivityEvents<HostActivity> castEvents() {
            return (ServiceActivityEvents) getActivityEvents();
        }
    }

    @Test
    public void storeWantsCompactingOnlyWhileAsMuchDataIsUnreachableAsReachable() throws Exception {
        File fresh = tmp.newFolder("fresh");
        TestRepos.build(fresh);
        Wiz freshWiz = Wiz.createOrOpen(fresh);
        try {
            assertFalse(ResourcesWizCompacter.isCompactingNeeded(WIZDataSource.wrap("res", freshWiz, "master")));
        } finally {
            freshWiz.destroy();
        }

        File folder = tmp.newFolder("fragmented");
        List<Hash> commits = TestRepos.build(folder);
        Wiz wiz = Wiz.createOrOpen(folder);
        try {
            wiz.setHead("master", commits.get(0));
            wiz.removeTag("v1");
            wiz.removeTag("v2");
            new File(folder, "refs/lists/" + io.Base64.encode(std.Strings.toModifiedUTF8("releases"))).delete();
            WIZDataSource resources = WIZDataSource.wrap("res", wiz, "master");
            assertTrue(ResourcesWizCompacter.isCompactingNeeded(resources));

            wiz.truncpack();
            assertFalse(ResourcesWizCompacter.isCompactingNeeded(resources));
        } finally {
            wiz.destroy();
        }
        assertFalse(ResourcesWizCompacter.isCompactingNeeded(null));
    }

    @Test
    public void completionLetsTheWaitingStartStepRun() throws InterruptedException {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        AtomicBoolean startGoesOn = new AtomicBoolean();
        Services.runOnce(activity, ServiceDSL.ifExport(ResourcesWizCompacter.ResourcesWizCompactingDone.class,
                ServiceContainer.ServiceStatus.Running), () -> startGoesOn.set(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(startGoesOn.get());

        ResourcesWizCompacter.signalCompletion(activity.controller);
        for (int i = 0; i < 500 && !startGoesOn.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(startGoesOn.get());
    }
}
