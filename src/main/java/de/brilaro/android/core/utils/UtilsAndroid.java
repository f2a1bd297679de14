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
     * thread. Returns the result intent.
     */
    public static Intent waitForActivity(Context context, Intent intent, int requestCode)
            throws InterruptedException, ActivityLaunchFailedException {
        Activity activity = contextToActivity(context);
        if (!(activity instanceof WDYActivity)) {
            throw new ActivityLaunchFailedException(new IllegalStateException("no framework activity behind " + context));
        }
        ServiceIntentManager<?> manager = new ServiceIntentManager<>(((WDYActivity<?>) activity).getActivityEvents());
        Result<Intent, AsyncErr> r = manager.startActivityForResult(intent, requestCode).await();
        if (r.hasErr()) {
            if (r.getErr().getType() == AsyncErr.AsyncErrType.Interrupted) {
                throw new InterruptedException();
            }
            throw new ActivityLaunchFailedException(r.getErr().asException());
        }
        return r.get();
    }
}
