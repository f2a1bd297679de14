package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The life of an activity as a service: callbacks registered here are told about the activity's
 * events. Handlers returning a boolean consume the event with true; the first consuming callback
 * ends the delivery.
 */
public class ServiceActivityEvents<Act extends Activity> {

    public interface ActivityEventCallback<Act extends Activity> {
        default void onActivityPostCreate(Act activity, Bundle savedInstanceState) {}

        default void onActivityNewIntent(Act activity, Intent intent) {}

        default void onActivityResult(Act activity, int requestCode, int resultCode, Intent data) {}

        default void onActivityRequestPermissionsResult(Act activity, int requestCode, String[] permissions, int[] grantResults) {}

        default void onActivityResume(Act activity) {}

        default void onActivityPause(Act activity) {}

        default void onActivityDestroy(Act activity) {}

        default void onActivityConfigurationChanged(Act activity, Configuration newConfig) {}

        default boolean onActivityBackPressed(Act activity) { return false; }

        default boolean onActivityKeyDown(Act activity, int keyCode, KeyEvent event) { return false; }

        default boolean onActivityKeyUp(Act activity, int keyCode, KeyEvent event) { return false; }

        default boolean onActivityCreateOptionsMenu(Act activity, Menu menu) { return false; }

        default boolean onActivityOptionsItemSelected(Act activity, MenuItem item) { return false; }

        default boolean onActivityContextItemSelected(Act activity, MenuItem item) { return false; }

        /** The activity is in front: on resume, and at once on registering while it is. */
        default void onBufferedResume(Act activity) {}

        /** The activity left the front (after {@link #onBufferedResume}). */
        default void onBufferedPause(Act activity) {}
    }

    /** Callback with no-op handlers, for overriding only the events of interest. */
    public static abstract class AbsActivityEventCallback<Act extends Activity> implements ActivityEventCallback<Act> {
    }

    /** Delivers an event to one callback; returns true when consumed. */
    public interface Event<Act extends Activity> {
        boolean deliver(ActivityEventCallback<Act> callback, Act activity);
    }

    private final Act mActivity;
    private volatile boolean mResumed;
    private final List<ActivityEventCallback<Act>> mCallbacks = new CopyOnWriteArrayList<>();

    public ServiceActivityEvents(Act activity) {
        mActivity = activity;
    }

    public Act getActivity() {
        return mActivity;
    }

    public void register(ActivityEventCallback<Act> callback) {
        mCallbacks.add(callback);
        if (mResumed) {
            callback.onBufferedResume(mActivity);
        }
    }

    /** Tells the callbacks that the activity came to the front or left it (the state new callbacks get). */
    public void setResumed(boolean resumed) {
        mResumed = resumed;
        dispatch((c, a) -> {
            if (resumed) {
                c.onBufferedResume(a);
            } else {
                c.onBufferedPause(a);
            }
            return false;
        });
    }

    public void unregister(ActivityEventCallback<Act> callback) {
        mCallbacks.remove(callback);
    }

    /** Delivers the event to the callbacks, the latest registered first, until one consumes it. */
    public boolean dispatch(Event<Act> event) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (event.deliver(mCallbacks.get(i), mActivity)) {
                return true;
            }
        }
        return false;
    }
}
