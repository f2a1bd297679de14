package de.brilaro.core.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class UtilFile {

    private UtilFile() {
    }

    /**
     * Writes the stream to its end into the file (replaced); the stream is not closed.
     */
    public static long transfer(InputStream in, File dst) throws IOException {
        return UtilIO.transfer(in, dst);
    }

    /**
     * Renames the file and checks that the target then exists and the source is gone.
     */
    public static void verifiedRename(File src, File dst) throws IOException {
        if (!src.renameTo(dst) || !dst.exists() || src.exists()) {
            throw new IOException("cannot rename " + src + " to " + dst);
        }
    }

    /**
     * @return true if the folder exists afterwards
     */
    public static boolean mkDirs(File dir) {
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    /**
     * @return the file name without its last extension, e.g. "a.b" for "a.b.c"
     */
    public static String getName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * @return the extension after the last dot, or "" if there is none
     */
    public static String getExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * @return true if the file is gone afterwards
     */
    public static boolean delete(File file) {
        return file.delete() || !file.exists();
    }

    /**
     * Deletes the file or folder with everything in it (symbolic links are not followed).
     *
     * @return true if it is gone afterwards
     */
    public static boolean deleteRecursive(File file) {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        return delete(file);
    }
}
