package de.brilaro.core.io.files;

import java.io.File;

import de.brilaro.core.io.UtilFile;

/**
 * File operations of the local file system.
 */
public class Filesystem {
    private static final Filesystem sInstance = new Filesystem();

    public static Filesystem getInstance() {
        return sInstance;
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean mkDirs(File dir) {
        return UtilFile.mkDirs(dir);
    }

    public boolean delete(File file) {
        return UtilFile.delete(file);
    }

    public boolean deleteRecursive(File file) {
        return UtilFile.deleteRecursive(file);
    }
}
