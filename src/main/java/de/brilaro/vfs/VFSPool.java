package de.brilaro.vfs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The virtual file systems a program works with, by their UID; an URI is resolved by the file
 * system its UID names.
 */
public class VFSPool {
    private final Map<String, VirtualFileSystem> mFileSystems = new LinkedHashMap<>();

    /**
     * Adds the file system, replacing one with the same UID.
     */
    public synchronized void add(VirtualFileSystem vfs) {
        mFileSystems.put(vfs.getUID(), vfs);
    }

    public synchronized void remove(String uid) {
        mFileSystems.remove(uid);
    }

    /**
     * @return the file system with the UID, or null
     */
    public synchronized VirtualFileSystem get(String uid) {
        return mFileSystems.get(uid);
    }

    public synchronized List<VirtualFileSystem> getFileSystems() {
        return new ArrayList<>(mFileSystems.values());
    }

    /**
     * The object the URI names, in the file system of its UID.
     */
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        VirtualFileSystem vfs = get(uri.getUID());
        if (vfs == null) {
            throw new FileSystemException("no file system " + uri.getUID() + " for " + uri);
        }
        return vfs.wrap(uri);
    }
}
