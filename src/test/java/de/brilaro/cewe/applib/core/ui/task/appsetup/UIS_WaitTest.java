package de.brilaro.cewe.applib.core.ui.task.appsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.app.AbsModuleManager.ModuleState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start's first screen shows the setup's progress while the modules start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class UIS_WaitTest {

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

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.isShown();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void waitScreenFollowsTheSetupProgress() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        SetupProgress.setModuleManager(null);
        SetupProgress.setFakeModuleState("wait.config", ModuleState.STARTED);
        SetupProgress.setFakeModuleState("wait.setup", ModuleState.STARTING);
        SetupProgress.startOperation(false);

        UIStates.setGoingForward(c, () -> new UIS_Wait(c, false));
        idle(1000);
        assertTrue(c.getCurrentUIS() instanceof UIS_Wait);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.setup_wait_message)));

        ProgressBar bar = ((UIS_Wait) c.getCurrentUIS()).getProgressBar();
        assertFalse(bar.isIndeterminate());
        int before = bar.getProgress();
        assertEquals(Math.round(SetupProgress.getProgress() * 100f), before);

        // a module more has started: the screen shows it at its next refresh
        SetupProgress.setFakeModuleState("wait.setup", ModuleState.STARTED);
        idle(UIS_Wait.REFRESH_MILLIS + 50);
        assertTrue(bar.getProgress() > before);
        assertEquals(Math.round(SetupProgress.getProgress() * 100f), bar.getProgress());

        // the operation is over: nothing to measure any more
        SetupProgress.stopOperation();
        idle(UIS_Wait.REFRESH_MILLIS + 50);
        assertTrue(bar.isIndeterminate());
    }
}
