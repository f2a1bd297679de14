package io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File system helpers.
 */
public final class Files {
    private Files() {
    }

    /**
     * The file system refused an operation.
     */
    public static class AccessDeniedException extends IOException {
        public AccessDeniedException(String msg) {
            super(msg);
        }
    }

    public enum MoveOption {
        /**
         * An existing destination is deleted first.
         */
        MoveOrReplace,
        /**
         * An existing destination is kept and the source is deleted.
         */
        MoveOrDiscard
    }

    /**
     * Creates the folder and its parents; an existing folder is fine.
     */
    public static void mkdirs(File dir) throws AccessDeniedException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new AccessDeniedException("cannot create folder " + dir);
        }
    }

    /**
     * Deletes the file, or the folder with all it holds; a missing file is fine.
     */
    public static void delete(File file) throws AccessDeniedException {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new AccessDeniedException("cannot delete " + file);
        }
    }

    /**
     * Moves a file or folder by renaming it.
     */
    public static void move(File src, File dst, MoveOption option) throws IOException {
        if (dst.exists()) {
            if (option == MoveOption.MoveOrDiscard) {
                delete(src);
                return;
            }
            delete(dst);
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        if (!src.renameTo(dst)) {
            java.nio.file.Files.move(src.toPath(), dst.toPath());
        }
    }

    /**
     * @return all files and folders below the folder, depth first, folders before their content
     */
    public static List<File> listRecursive(File dir) throws IOException {
        List<File> list = new ArrayList<>();
        listRecursive(dir, list);
        return list;
    }

    private static void listRecursive(File dir, List<File> list) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("cannot list " + dir);
        }
        for (File child : children) {
            list.add(child);
            if (child.isDirectory()) {
                listRecursive(child, list);
            }
        }
    }
}
