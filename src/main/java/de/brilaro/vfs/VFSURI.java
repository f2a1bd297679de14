package de.brilaro.vfs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Address of an object in a virtual file system: the uid of the file system plus an absolute
 * path. Paths are kept normalised: one leading slash, no trailing slash and no empty segments,
 * so "a//b/" becomes "/a/b" and the root is "/".
 */
public final class VFSURI implements Serializable {
    private final String mUID;
    private final String mPath;

    private VFSURI(String uid, String path) {
        mUID = uid;
        mPath = path;
    }

    public static VFSURI create(String uid, String path) {
        return new VFSURI(uid, normalize(path == null ? "" : path));
    }

    /**
     * Joins the parts with '/', e.g. ("/a", "b") gives "/a/b" and ("/", "/") gives "/".
     */
    public static VFSURI create(String uid, String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null) {
                sb.append('/').append(p);
            }
        }
        return create(uid, sb.toString());
    }

    private static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                sb.append('/').append(seg);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    public String getUID() {
        return mUID;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * The path's segments; empty for the root.
     */
    public List<String> getPathSegments() {
        List<String> res = new ArrayList<>();
        for (String seg : mPath.split("/")) {
            if (!seg.isEmpty()) {
                res.add(seg);
            }
        }
        return Collections.unmodifiableList(res);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VFSURI)) {
            return false;
        }
        VFSURI other = (VFSURI) o;
        return mUID.equals(other.mUID) && mPath.equals(other.mPath);
    }

    @Override
    public int hashCode() {
        return 31 * mUID.hashCode() + mPath.hashCode();
    }

    @Override
    public String toString() {
        return "vfs://" + mUID + mPath;
    }
}
