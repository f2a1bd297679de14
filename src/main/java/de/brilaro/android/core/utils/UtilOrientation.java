package de.brilaro.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * Screen orientation helpers; orientations are ActivityInfo.SCREEN_ORIENTATION_* values.
 */
public final class UtilOrientation {

    private UtilOrientation() {
    }

    /** Maps a display rotation (Surface.ROTATION_*) to the screen orientation it shows on a device whose natural orientation is portrait. */
    public static int rotationToOrientation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /** The status bar is kept for every orientation but the landscape ones, which go fullscreen. */
    public static boolean isOrientationFittingForStatusBar(int orientation) {
        return orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int getCurrentOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean quarterTurn = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if (isDeviceInLandscapeMode(activity) != quarterTurn) {
            // Natural orientation is landscape: 0 -> landscape, 90 -> portrait, 180 -> reverse landscape, 270 -> reverse portrait.
            rotation ^= 1;
        }
        return rotationToOrientation(rotation);
    }

    public static boolean isDeviceInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isDeviceInLandscapeMode(View view) {
        return isDeviceInLandscapeMode(view.getContext());
    }

    public static boolean isDeviceInLandscapeMode(UIController<?> controller) {
        return isDeviceInLandscapeMode(controller.getContext());
    }
}
