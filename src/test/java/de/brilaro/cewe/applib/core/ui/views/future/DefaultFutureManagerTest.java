package de.brilaro.cewe.applib.core.ui.views.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app controller's error handling: a network failure shows the no-internet dialog with "open settings" and
 * "retry"; without a controller, an error that needs one cannot be shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class DefaultFutureManagerTest {

    public static class HostActivity extends WDYActivity<WDYApplication> {
        UIController<HostActivity> controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            DefaultFutureManager<UIController<HostActivity>> futureManager = new DefaultFutureManager<>();
            controller = new UIController<HostActivity>(castEvents(), futureManager, null) {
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
            futureManager.setUIController(controller);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private ServiceActivityEvents<HostActivity> castEvents() {
            return (ServiceActivityEvents) getActivityEvents();
        }
    }

    private static void find(View v, String text, List<View> found) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** The views of the latest dialog showing the text, in layout order (the content before the buttons). */
    private static List<View> shown(String text) {
        List<View> found = new ArrayList<>();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, found);
        return found;
    }

    @Test
    public void networkFailureOffersSettingsAndRetry() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        AtomicInteger retried = new AtomicInteger();
        ProjectCheckLog.getInstance().setOk("p1");

        DefaultFutureManager.showExceptionDialog(activity.controller,
                new RuntimeException("order failed", new UnknownHostException("xtci.example")), retried::incrementAndGet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown(activity.getString(R.string.error_nointernet_title)).size());

        // "open settings" forgets the project checks and opens the network settings; the dialog stays
        shown(activity.getString(R.string.button_opensettings)).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(ProjectCheckLog.getInstance().isStillOk("p1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the no-internet view's own "retry" (the app's internet error callback) leads to the settings too
        List<View> retries = shown(activity.getString(R.string.retry));
        assertEquals(2, retries.size());
        retries.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, retried.get());

        // the dialog's "retry" closes it and runs the task again
        retries.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, retried.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dismissClosesTheProgressDialog() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.controller.getFutureManager().prepare(de.brilaro.core.concurrent.SettableFuture.<Void>create())
                .setMessageObject("Loading").setProgressDelay(0).attach();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.controller.getFutureManager().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutControllerAnErrorNeedingOneIsRefused() {
        assertThrows(IllegalStateException.class,
                () -> DefaultFutureManager.showExceptionDialog(new IllegalArgumentException("broken"), null, null, null));
    }
}
