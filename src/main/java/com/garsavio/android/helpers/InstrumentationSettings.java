/*
 * Exposes four boolean switches, loaded once and lazily from the app package's meta-data, each
 * keeping its built-in default when its key is absent. The first getter call loads them from the
 * last activity in GarsavioAndroidAutomation.getActivities(); later calls return the cached static
 * values. If GarsavioDebug ends up true, ErrorLog debug output is turned on during loading.
 */
package com.garsavio.android.helpers;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.ErrorLog;

import java.util.List;

public class InstrumentationSettings {
	static boolean treeSimplification = true;
	static boolean fullImageComparison = false;
	static boolean enableWebTesting = true;
	static boolean debugEnabled = false;
	
	private static final String KEY_TREE_SIMPLIFICATION = "TreeSimplification";
	private static final String KEY_FULL_IMAGE_COMPARISON = "FullImageComparison";
	private static final String KEY_ENABLE_WEB_TESTING = "EnableWebTesting";
	private static final String KEY_GARSAVIO_DEBUG = "GarsavioDebug";
	static boolean settingsLoaded = false;
	
	private static void loadSettings() {
		try {
			Activity topActivity = getTopActivity();
			if (topActivity != null) {
				// A package with no meta-data leaves metaData null, so the first containsKey
				// throws and every default is kept.
				PackageInfo info = topActivity.getPackageManager().getPackageInfo(topActivity.getPackageName(), PackageManager.GET_META_DATA);
				if (info.applicationInfo.metaData.containsKey(KEY_TREE_SIMPLIFICATION)) {
					treeSimplification = info.applicationInfo.metaData.getBoolean(KEY_TREE_SIMPLIFICATION, treeSimplification);
				}
				if (info.applicationInfo.metaData.containsKey(KEY_FULL_IMAGE_COMPARISON)) {
					fullImageComparison = info.applicationInfo.metaData.getBoolean(KEY_FULL_IMAGE_COMPARISON, fullImageComparison);
				}
				if (info.applicationInfo.metaData.containsKey(KEY_ENABLE_WEB_TESTING)) {
					enableWebTesting = info.applicationInfo.metaData.getBoolean(KEY_ENABLE_WEB_TESTING, enableWebTesting);
				}
				if (info.applicationInfo.metaData.containsKey(KEY_GARSAVIO_DEBUG)) {
					debugEnabled = info.applicationInfo.metaData.getBoolean(KEY_GARSAVIO_DEBUG, debugEnabled);
				}
				if (debugEnabled) {
					ErrorLog.enableDebug();
				}
			}
		} catch (Exception e) {
			System.out.println("Failed to load instrumentation settings.");
		} finally {
			// Marked loaded even when loading failed or no activity existed, so these getters do
			// not retry and keep the defaults.
			settingsLoaded = true;
		}
	}
	
	public static boolean isTreeSimplification() {
		if (!settingsLoaded) {
			loadSettings();
		}
		return treeSimplification;
	}
	
	public static boolean isFullImageComparison() {
		if (!settingsLoaded) {
			loadSettings();
		}
		return fullImageComparison;
	}
	
	public static boolean isGarsavioDebug() {
		if (!settingsLoaded) {
			loadSettings();
		}
		return debugEnabled;
	}
	
	public static boolean isEnableWebTesting() {
		if (!settingsLoaded) {
			loadSettings();
		}
		return enableWebTesting;
	}
	
	private static Activity getTopActivity() {
		List activities = GarsavioAndroidAutomation.getActivities();
		if (activities.isEmpty()) {
			return null;
		}
		// The last entry in the list is treated as the top activity.
		return (Activity)activities.get(activities.size() - 1);
	}
}
