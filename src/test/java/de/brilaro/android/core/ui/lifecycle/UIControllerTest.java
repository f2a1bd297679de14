package de.brilaro.android.core.ui.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.WDYApplication;
import std.services.Services;

/**
 * An activity on WDYActivity with a UIController switches between two states, keeps their
 * history and handles the toolbar's up action and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WDYApplication.class)
public class UIControllerTest {

    public static class HostActivity extends WDYActivity<WDYApplication> {
        UIController<HostActivity> controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            controller = new UIController<>(castEvents(), null, null);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private de.brilaro.android.core.app2.service.ServiceActivityEvents<HostActivity> castEvents() {
            return (de.brilaro.android.core.app2.service.ServiceActivityEvents) getActivityEvents();
        }
    }

    /** The start screen: shows a text. */
    static class StateStart extends AbsUserInterfaceState<UIController<HostActivity>> {
        StateStart(UIController<HostActivity> c) throws SwitchingException {
            super(c, "start");
            TextView t = new TextView(mContext);
            t.setText("start");
            addView(t);
        }

        @Override
        protected void release() {
        }
    }

    /** The detail screen: the up arrow and the back key lead back to the start screen. */
    static class StateDetail extends AbsUserInterfaceState<UIController<HostActivity>> {
        boolean released;

        StateDetail(UIController<HostActivity> c) throws SwitchingException {
            super(c, "detail");
            addView(new TextView(mContext));
            c.getActionbarConfigurator().clear().setHierarchyUpAction("Detail", item -> dispatchBackButtonClick()).apply();
        }

        @Override
        public boolean dispatchBackButtonClick() {
            setGoingBackward(() -> new StateStart(mController));
            return true;
        }

        @Override
        protected void release() {
            released = true;
        }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbsUserInterfaceState.ANIMATION_DURATION + 50));
    }

    @Test
    public void switchesForwardAndBackWithHistoryUpActionAndBackKey() {
        ActivityController<HostActivity> ac = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = ac.get();
        UIController<HostActivity> c = activity.controller;

        UIStates.setGoingForward(c, () -> new StateStart(c));
        settle();
        assertTrue(c.getCurrentUIS() instanceof StateStart);
        assertNull(c.getLastStateFromHistory());

        UIStates.setGoingForward(c, () -> new StateDetail(c));
        settle();
        StateDetail detail = (StateDetail) c.getCurrentUIS();
        assertSame(StateStart.class, c.getLastStateFromHistory());
        assertEquals("Detail", activity.getSupportActionBar().getTitle());

        // the toolbar's up arrow
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle();
        assertTrue(c.getCurrentUIS() instanceof StateStart);
        assertTrue(detail.released);
        assertNull(c.getLastStateFromHistory());

        // forward again, then the back key
        UIStates.setGoingForward(c, () -> new StateDetail(c));
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(c.getCurrentUIS() instanceof StateStart);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void switchWaitsUntilTheControllerRunsInTheContainer() throws InterruptedException {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        // the controller is a service of the activity's container; the holder is the activity,
        // so the switch runs once the container has started that service
        Services.provide(activity, c);
        UIStates.setGoingForward(activity, UIController.class, ctrl -> new StateStart(c));
        for (int i = 0; i < 300 && c.getCurrentUIS() == null; i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(c.getCurrentUIS() instanceof StateStart);
    }

    @Test
    public void switchRequestedDuringASwitchIsDropped() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        UIStates.setGoingForward(c, () -> new StateStart(c));
        settle();
        UIStates.setGoingForward(c, () -> new StateDetail(c));
        // the detail state has not appeared yet
        UIStates.setGoingBackward(c, () -> new StateStart(c));
        settle();
        assertTrue(c.getCurrentUIS() instanceof StateDetail);
    }

    @Test
    public void failingStateGoesToTheErrorHandler() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        Throwable[] handled = new Throwable[1];
        c.setErrorHandler(t -> {
            handled[0] = t;
            return true;
        });
        UIStates.setGoingForward(c, () -> new StateStart(c));
        settle();
        UIStates.setGoingForward(c, () -> {
            throw new SwitchingException("not available");
        });
        settle();
        assertTrue(handled[0] instanceof SwitchingException);
        assertTrue(c.getCurrentUIS() instanceof StateStart);
    }

    @Test
    public void backKeyWithoutStateIsLeftToTheActivity() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static de.brilaro.android.core.fragment.IFragmentDialogContent content(android.view.View v) {
        return new de.brilaro.android.core.fragment.IFragmentDialogContent() {
            public void onCreate(de.brilaro.android.core.fragment.IFragmentDialog d) {}
            public android.view.View createContentView(de.brilaro.android.core.fragment.IFragmentDialog d) { return v; }
            public void onBeforeShow(de.brilaro.android.core.fragment.IFragmentDialog d) {}
            public void onDestroy(de.brilaro.android.core.fragment.IFragmentDialog d) {}
            public void onAfterDismiss(de.brilaro.android.core.fragment.IFragmentDialog d) {}
        };
    }

    @Test
    public void dismissingTheTopFragmentDialogKeepsTheOtherShown() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UIController<HostActivity> c = activity.controller;
        UIStates.setGoingForward(c, () -> new StateStart(c));
        settle();
        TextView first = new TextView(activity);
        TextView second = new TextView(activity);
        c.getUIViewGroup().createFragmentDialog(content(first)).show();
        de.brilaro.android.core.fragment.IFragmentDialog top = c.getUIViewGroup().createFragmentDialog(content(second));
        top.show();
        top.setAnimationHide(null);
        top.dismissNow();
        settle();
        assertFalse(second.isShown());
        assertTrue(first.isShown());
    }
}
