/*
 * Deletes files and directory trees, and clears an app's private data directory except its lib
 * folder.
 */
package com.garsavio.android.helpers;

import android.app.Activity;

import java.io.File;

public class FileUtils {

    public static boolean deleteRecursively(File file) {
        if( file != null && file.isDirectory() ) {
            String[] children = file.list();
            // Children are removed before their directory, because a non-empty directory cannot be
            // deleted. The first child that fails stops the walk and returns false, leaving the
            // rest in place.
            for( int i = 0; i < children.length; i++ ) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if( !success ) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static void clearAppCache(Activity activity) {
        // Deletes everything in the app's data directory except the "lib" folder.
        File cacheDir = activity.getCacheDir();
        File appDir = new File(cacheDir.getParent());
        if( appDir.exists() ) {
            String[] children = appDir.list();
            for( String child : children ) {
                String ignore = "lib";
                if(!child.equals(ignore)) {
                    deleteRecursively(new File(appDir, child));
                }
            }
        }
    }
	
}
