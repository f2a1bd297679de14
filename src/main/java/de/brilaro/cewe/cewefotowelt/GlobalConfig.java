package de.brilaro.cewe.cewefotowelt;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.app.Build;

import java.util.Date;

public class GlobalConfig {
	private static volatile String CEWE_VERSION_NAME;

	public final static Build BUILD;
	private static Build.Target buildTarget;

	static {
		// Comparison ignores case. Any build type other than "release" maps to the IDE target.
		if (BuildConfig.BUILD_TYPE.toLowerCase().equals("release")) {
			buildTarget = Build.Target.RELEASE;
		} else {
			buildTarget = Build.Target.IDE;
		}

		// The Date is taken when this class loads, not when the build was made.
		BUILD = new Build(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE + "", BuildConfig.HOST, new Date(), BuildConfig.BUILDREPOID, BuildConfig.BRANCH, BuildConfig.REPOREVISION, buildTarget, BuildConfig.VERSION_NAME);
	}

	/**
	 * Must stay below the static block, because fields initialize in text order and BUILD would
	 * still be null above it. DEBUG depends on the build type, not on BuildConfig.DEBUG.
	 */
	public static final boolean DEBUG = BUILD.getTarget() == Build.Target.IDE;
	public static int CACHE_VERSION = 15; // if you change stuff you must increment this for invalidating the cache

	/**
	 * Integer representing the blob store version.
	 */
	@Deprecated
	public static int BLOB_STORE_VERSION = 99;

	/**
	 * Returns the cewe version encoded in one string with dashes.
	 *
	 * @return version string
	 */
	public static synchronized String getCEWE_VERSION_NAME() {
		if (CEWE_VERSION_NAME == null) {
			// Computed once, then cached. The phone or tablet suffix is fixed by the screen check
			// on the first call.
			CEWE_VERSION_NAME = BuildConfig.VERSION_NAME + "-" + BuildConfig.BUILDDATE + "-" + BuildConfig.SHORTREPOREVISION + "-" + (UIProperties.IsScreenSmarphone() ? "phone" : "tablet");
		}
		return CEWE_VERSION_NAME;
	}

	/**
	 * Get the auto-save interval in ms.
	 */
	public static int getTimeForAutoSave() {
		// 5 * 60 * 1000 = 300000 ms, which is five minutes.
		return 5 * 60 * 1000;
	}

	public static final boolean CRASH_REPORTER = true;

}
