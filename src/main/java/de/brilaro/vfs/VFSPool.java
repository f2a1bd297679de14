package de.brilaro.vfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The virtual file systems an older, VFS-based project manager reads projects and media from,
 * found by their ids.
 */
public class VFSPool {
    private final List<VirtualFileSystem> mFileSystems;

    public VFSPool(VirtualFileSystem... fileSystems) {
        mFileSystems = new ArrayList<>(Arrays.asList(fileSystems));
    }

    /**
     * The file system of the given id, null if the pool has none.
     */
    public VirtualFileSystem getFileSystem(String uid) {
        for (VirtualFileSystem fs : mFileSystems) {
            if (fs.getUID().equals(uid)) {
                return fs;
            }
        }
        return null;
    }

    public List<VirtualFileSystem> getFileSystems() {
        return new ArrayList<>(mFileSystems);
    }
}
