package de.brilaro.cewe.applib.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsActivityCewe;

/**
 * Calls that differ between Android versions or app stores.
 */
public final class Compat {

    private Compat() {
    }

    /**
     * @return a view id unused by the app's resources
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Opens the app's page in the store app, else in the browser.
     */
    public static void openAppStore(AbsActivityCewe<?> activity) {
        String name = activity.getWDYApplication().getBuildPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + name)));
        }
    }
}
