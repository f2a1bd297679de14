package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

import android.support.v7.app.AppCompatActivity;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.core.concurrent.FutureManager;
import std.Features;
import std.Function;
import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;

/**
 * Drives the screen of one activity: it puts a {@link UIViewGroup} as the activity's content, hands
 * the activity's key, menu and life-cycle events to the current {@link AbsUserInterfaceState} and
 * carries the services the states need (permissions, future manager, action bar configurator).
 * It shares the activity's service container.
 */
public class UIController<Act extends AppCompatActivity> implements ServiceContainerHolder {

    /** Switches of the framework's view handling. */
    public enum FeaturesUIController implements Features.Feature {
        /** Removed views are torn down recursively. */
        DestroyRecursivly,
        /** Removing a view first moves the focus away from it. */
        FixLeakingFocusViewInToolbar,
        /** The fragment back stack is cleared when a new state shows. */
        ClearFragmentsBackstackOnNewUIS;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }
    }

    private static final Map<Context, UIController<?>> sInstances = new WeakHashMap<>();

    private final ServiceActivityEvents<Act> mEvents;
    private final Act                        mActivity;
    private final FutureManager              mFutureManager;
    private final ServicePermissions<Act>    mPermissions;
    private final UIViewGroup<Act>           mUIViewGroup;
    private final Handler                    mHandler = new Handler(Looper.getMainLooper());
    private StandardActionbarConfigurator    mActionbarConfigurator;
    private Function<Boolean, Throwable>     mErrorHandler;

    public UIController(ServiceActivityEvents<Act> events, FutureManager futureManager, ServicePermissions<Act> permissions) {
        mEvents = events;
        mActivity = events.getActivity();
        mFutureManager = futureManager;
        mPermissions = permissions;
        mUIViewGroup = new UIViewGroup<>(mActivity);
        mUIViewGroup.setListener((last, current) -> {
            if (FeaturesUIController.ClearFragmentsBackstackOnNewUIS.isActive()) {
                android.support.v4.app.FragmentManager fm = mActivity.getSupportFragmentManager();
                if (!fm.isStateSaved()) {
                    fm.popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });
        mActivity.setContentView(mUIViewGroup);
        synchronized (sInstances) {
            sInstances.put(mActivity, this);
        }
        events.register(new ServiceActivityEvents.AbsActivityEventCallback<Act>() {
            @Override
            public boolean onActivityBackPressed(Act activity) {
                return mUIViewGroup.dispatchBackButtonClick();
            }

            @Override
            public boolean onActivityKeyDown(Act activity, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CAMERA:
                        return mUIViewGroup.dispatchKeyDownTakePhotoClick();
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return mUIViewGroup.dispatchKeyDownVolumeDownClick();
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return mUIViewGroup.dispatchKeyDownVolumeUpClick();
                    default:
                        return false;
                }
            }

            @Override
            public boolean onActivityKeyUp(Act activity, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CAMERA:
                        return mUIViewGroup.dispatchKeyUpTakePhotoClick();
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return mUIViewGroup.dispatchKeyUpVolumeDownClick();
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return mUIViewGroup.dispatchKeyUpVolumeUpClick();
                    case KeyEvent.KEYCODE_MENU:
                        return mUIViewGroup.dispatchMenuButtonClick();
                    default:
                        return false;
                }
            }

            @Override
            public boolean onActivityCreateOptionsMenu(Act activity, Menu menu) {
                boolean handled = getActionbarConfigurator().onCreateOptionsMenu(menu);
                return mUIViewGroup.dispatchCreateOptionsMenu(menu) || handled;
            }

            @Override
            public boolean onActivityOptionsItemSelected(Act activity, MenuItem item) {
                return mUIViewGroup.dispatchOptionsItemSelected(item)
                        || getActionbarConfigurator().onOptionsItemSelected(item);
            }

            @Override
            public boolean onActivityContextItemSelected(Act activity, MenuItem item) {
                return mUIViewGroup.dispatchContextItemSelected(item);
            }

            @Override
            public void onActivityPostCreate(Act activity, Bundle savedInstanceState) {
                mUIViewGroup.dispatchActivityPostCreate(savedInstanceState);
            }

            @Override
            public void onActivityPause(Act activity) {
                mUIViewGroup.activityOnPause();
            }

            @Override
            public void onActivityResume(Act activity) {
                mUIViewGroup.activityOnResume();
            }

            @Override
            public void onActivityDestroy(Act activity) {
                mUIViewGroup.destroy();
                synchronized (sInstances) {
                    sInstances.remove(mActivity);
                }
            }
        });
    }

    /** The controller of the activity behind the context, or null. */
    public static UIController<?> getInstance(Context context) {
        synchronized (sInstances) {
            return sInstances.get(context);
        }
    }

    @Override
    public ServiceContainer getServiceContainer() {
        return ((ServiceContainerHolder) mActivity).getServiceContainer();
    }

    public Context getContext() {
        return mActivity;
    }

    public Act getActivity() {
        return mActivity;
    }

    public Resources getResources() {
        return mActivity.getResources();
    }

    public View getContentView() {
        return mUIViewGroup;
    }

    public UIViewGroup<Act> getUIViewGroup() {
        return mUIViewGroup;
    }

    public ServicePermissions<Act> getServicePermissions() {
        return mPermissions;
    }

    public FutureManager getFutureManager() {
        return mFutureManager;
    }

    public AbsUserInterfaceState<?> getCurrentUIS() {
        return mUIViewGroup.getCurrentUIS();
    }

    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        return mUIViewGroup.getLastStateFromHistory();
    }

    public int getCurrentOrientation() {
        return mUIViewGroup.getCurrentOrientation();
    }

    public int getWidth() {
        return mUIViewGroup.getWidth();
    }

    public int getHeight() {
        return mUIViewGroup.getHeight();
    }

    public boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public boolean postIn(long delayMillis, Runnable r) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    /** A disabled controller takes no touches and no keys. */
    public void setEnabled(boolean enabled) {
        mUIViewGroup.setEnabled(enabled);
    }

    /** Handles errors of state switches; returns true when it handled the error. */
    public void setErrorHandler(Function<Boolean, Throwable> handler) {
        mErrorHandler = handler;
    }

    /** Passes the error to the error handler; without one, or if it declines, the error is thrown. */
    void handleError(Throwable t) {
        if (mErrorHandler != null && Boolean.TRUE.equals(mErrorHandler.apply(t))) {
            return;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new IllegalStateException(t);
    }

    /** The orientation a state asks for unless it decides otherwise: following the sensor. */
    public int getScreenOrientationDefault() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /** The background colour of the screens that set none of their own. */
    public int getDefaultColorBackground() {
        return 0xFFF5F5F5;
    }

    public boolean isGoingForward() {
        return mUIViewGroup.isGoingForward();
    }

    public void setWindowToFullscreen(boolean fullscreen) {
        if (fullscreen) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public StandardActionbarConfigurator getActionbarConfigurator() {
        if (mActionbarConfigurator == null) {
            mActionbarConfigurator = createActionbarConfigurator();
        }
        return mActionbarConfigurator;
    }

    protected StandardActionbarConfigurator createActionbarConfigurator() {
        return new StandardActionbarConfigurator(this);
    }

    private boolean mProhibitClickThrough;

    /** While an action mode of the configurator shows, the content takes no touches. */
    protected void prohibitClickThroughActionMode(StandardActionbarConfigurator configurator) {
        mProhibitClickThrough = true;
    }

    void onActionModeChanged(boolean active) {
        if (mProhibitClickThrough) {
            mUIViewGroup.setEnabled(!active);
        }
    }
}
