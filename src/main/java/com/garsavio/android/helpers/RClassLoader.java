package com.garsavio.android.helpers;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Loads a nested class of the app's R class. The class name given in the
 * manifest meta data is tried first, then the package name of the app,
 * then the original package name given in the manifest meta data.
 */
public class RClassLoader {
    // The key name to search in the manifest for the R id class
	private static final String RID_CLASS_KEY = "RIdClass";
    // The key name to search in the manifest for the original package name
	private static final String ORIGINAL_PACKAGE_KEY = "OriginalPackageName";
    // String to separate inner classname and outer classname
    private static final String INNER_CLASS_SEPARATOR = "$";
    // Suffix of the R class name
    private static final String R_CLASS_SUFFIX = ".R";

    /**
     * Finds the matching R class
     * @param activity activity from which we have to load the R class
     * @param resourceType nested resource class
     * @return Class for the resource or null if no class was found
     */
	public static Class findRClass(Activity activity, String resourceType) {
        // Check the R class named in the manifest meta data
        Class rClass = loadRClass(getRIdClassName(activity), resourceType);
        // The first candidate that loads wins. Later ones are tried only when earlier ones gave
        // null.
        if (rClass == null) {
            // Check if class was found in the package name of apk
            rClass = loadRClass(activity.getPackageName(), resourceType);
        }
        if (rClass == null) {
            // Check in the package name which was stored in manifest
            rClass = loadRClass(getOriginalPackageName(activity), resourceType);
        }

		return rClass;
	}

    /**
     * Loads the R class for given package and resource type
     * @param packageName package name or R class name
     * @param resourceType nested resource class
     * @return Class for the resource or null if no class was found
     */
	private static Class loadRClass(String packageName, String resourceType) {
        // Missing meta data yields null, which skips this candidate without an error.
        if (packageName != null && resourceType != null) {
            String rName = buildRClassName(packageName, resourceType);
            return loadClass(rName);
        }

        return null;
    }

    /**
     * Reads a meta data value of the activity's application
     * @param activity activity to get the application info
     * @param key name in meta data to search
     * @return The value if the key was found, otherwise null
     */
	private static String readMetaData(Activity activity, String key) {
		try {
			int flag = PackageManager.GET_META_DATA;
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), flag);
			if (ai.metaData != null)
			{
				// toString lets non-string meta data values be used as names.
				if (ai.metaData.containsKey(key)) return ai.metaData.get(key).toString();
			}
		} catch (Exception e) {
		}
		// Any lookup failure is reported as "not found", so the next candidate is still tried.
		return null;
	}
	
	/**
	 * "com.app" with "id" gives "com.app.R$id". "com.app.R" with "id" also gives "com.app.R$id".
	 */
	private static String buildRClassName(String classNameOfTheActivity, String rClassType) {
        if (classNameOfTheActivity.endsWith(R_CLASS_SUFFIX)) {
		    return classNameOfTheActivity + INNER_CLASS_SEPARATOR + rClassType;
        }

		return classNameOfTheActivity + R_CLASS_SUFFIX + INNER_CLASS_SEPARATOR + rClassType;
	}

	private static String getOriginalPackageName(Activity activity) {
		return readMetaData(activity, ORIGINAL_PACKAGE_KEY);
	}

	private static String getRIdClassName(Activity activity) {
		return readMetaData(activity, RID_CLASS_KEY);
	}
	
	private static Class loadClass(String fullClassName) {
		try {
			return Class.forName(fullClassName);
		} catch (Exception e) {
			return null;
		}
	}
	
}
