package de.brilaro.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import std.Result;
import std.concurrent.AsyncErr;

/**
 * Android helpers.
 */
public final class UtilsAndroid {

    /** One intent manager per activity, for waitForActivity. */
    private static final java.util.Map<Activity, ServiceIntentManager<?>> sIntentManagers = new java.util.WeakHashMap<>();

    private UtilsAndroid() {
    }

    /** The activity behind the context (unwrapping ContextWrappers), or null. */
    public static Activity contextToActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Hides the soft keyboard of the window; true when it was shown. */
    public static boolean closeKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /** Whether the active network is a mobile (cellular) one. */
    public static boolean isConnectedMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Starts the activity for a result and blocks until it answers; must not run on the main
     * thread. Returns the result intent of RESULT_OK; any other answer is thrown as
     * ActivityLaunchFailedException with its result code and data.
     */
    public static Intent waitForActivity(Context context, Intent intent, int requestCode)
            throws InterruptedException, ActivityLaunchFailedException {
        Activity activity = contextToActivity(context);
        if (!(activity instanceof WDYActivity)) {
            throw new ActivityLaunchFailedException(new IllegalStateException("no framework activity behind " + context));
        }
        ServiceIntentManager<?> manager;
        synchronized (sIntentManagers) {
            manager = sIntentManagers.get(activity);
            if (manager == null) {
                manager = new ServiceIntentManager<>(((WDYActivity<?>) activity).getActivityEvents());
                sIntentManagers.put(activity, manager);
            }
        }
        Result<ServiceIntentManager.ActivityResult, AsyncErr> r = manager.startActivityForResult(intent, requestCode).await();
        if (r.hasErr()) {
            if (r.getErr().getType() == AsyncErr.AsyncErrType.Interrupted) {
                throw new InterruptedException();
            }
            throw new ActivityLaunchFailedException(r.getErr().asException());
        }
        if (r.get().resultCode != Activity.RESULT_OK) {
            throw new ActivityLaunchFailedException(r.get().resultCode, r.get().data);
        }
        return r.get().data;
    }
}
