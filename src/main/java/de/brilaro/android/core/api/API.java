package de.brilaro.android.core.api;

import android.os.Build;

/**
 * The Android version the app runs on.
 */
public final class API {

    private API() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
