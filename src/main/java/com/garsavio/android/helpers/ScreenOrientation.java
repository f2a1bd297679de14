/*
 * Names an activity's current screen orientation as Portrait, LandscapeRight, PortraitUpsideDown
 * or LandscapeLeft, and maps between those names and integer codes. computeOrientation combines
 * the display rotation with the current pixel width and height to tell whether the device's
 * natural orientation is portrait or landscape, then picks a code. orientationName and
 * orientationCode look codes up in two maps built once in the static block, one the inverse of the
 * other.
 */
package com.garsavio.android.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ScreenOrientation {

	static final String LANDSCAPE_LEFT_NAME = "LandscapeLeft";
	static final String LANDSCAPE_RIGHT_NAME = "LandscapeRight";
	static final String PORTRAIT_UPSIDE_DOWN_NAME = "PortraitUpsideDown";
	static final String PORTRAIT_NAME = "Portrait";

	static final String UNKNOWN_NAME = "Unknown";


	static final int LANDSCAPE_LEFT_CODE = 8;
	static final int PORTRAIT_UPSIDE_DOWN_CODE = 9;

	static final Map nameByCode;
	static final Map codeByName;

	static {
		nameByCode = new HashMap();
		nameByCode.put(PORTRAIT_UPSIDE_DOWN_CODE, PORTRAIT_UPSIDE_DOWN_NAME);
		nameByCode.put(LANDSCAPE_LEFT_CODE, LANDSCAPE_LEFT_NAME);
		nameByCode.put(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, LANDSCAPE_RIGHT_NAME);
		nameByCode.put(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, PORTRAIT_NAME);

		codeByName = new HashMap();
		// The inversion is one-to-one because the four names are distinct.
		for (Integer code : (Set<Integer>) nameByCode.keySet()) {
			codeByName.put(nameByCode.get(code), code);
		}
	}

	public static String currentOrientationName(Activity activity) {
		int code = computeOrientation(activity);
		return orientationName(code);
	}

	private static int computeOrientation(Activity activity) {
		// Rotation is measured from the device's natural orientation, so on its own it cannot tell
		// portrait from landscape; the pixel size below is needed too.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
				|| rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = PORTRAIT_UPSIDE_DOWN_CODE;
					break;
				case Surface.ROTATION_270:
					orientation = LANDSCAPE_LEFT_CODE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		} // if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// Natural landscape, or square, since neither strict comparison holds there. Rotation
			// 0 is landscape and 90 is portrait; for example, a 1280x800 screen at rotation 0
			// gives LandscapeRight.
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = LANDSCAPE_LEFT_CODE;
					break;
				case Surface.ROTATION_270:
					orientation = PORTRAIT_UPSIDE_DOWN_CODE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}

		return orientation;
	}

	public static String orientationName(int code) {
		// The int is autoboxed to an Integer key, matching the keys stored in the static block. An
		// unmapped code gives Unknown.
		if (nameByCode.containsKey(code)) return (String) nameByCode.get(code);
		return UNKNOWN_NAME;
	}

	public static int orientationCode(String name) {
		if (codeByName.containsKey(name)) return (Integer) codeByName.get(name);
		// Returns -1 for any name outside the four, including Unknown and null.
		return -1;
	}

}
