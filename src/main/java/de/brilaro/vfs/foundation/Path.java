/*
 * Holds a validated sequence of path segments as a window (offset, length) over a string array,
 * which lets getParent share the array instead of copying it. The public constructors reject empty
 * segments and segments containing '/'. equals, hashCode and toString look only at the segments
 * inside the window, so a parent view equals a freshly built path with the same segments.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.text.UtilText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Path implements Serializable {
    private final String[] mPath;
    private final int      mOffset;
    private final int      mLength;

    /**
     * Used only by getParent to narrow the window over an already checked array, so no segment
     * check is repeated.
     */
    private Path(String[] path, int offset, int length) {
        mPath = path;
        mOffset = offset;
        mLength = length;
    }

    public Path(String... path) throws PathFormatException {
        // check path elements integrity
        for (String p : path) {
            checkSegment(p);
        }

        mPath = path;
        mOffset = 0;
        mLength = mPath.length;
    }

    /**
     * Copies the parent's visible segments and then the suffix into a new array; for example,
     * parent a/b with suffix c gives a/b/c with offset 0 and length 3.
     */
    public Path(Path parent, String... suffix) throws PathFormatException {
        // check suffix path elements integrity
        for (String p : suffix) {
            checkSegment(p);
        }

        // always copy the parent
        List<String> tmp = new ArrayList<String>();
        for (int i = 0; i < parent.getNameCount(); i++) {
            tmp.add(parent.getName(i));
        }
        for (String s : suffix) {
            tmp.add(s);
        }

        mPath = tmp.toArray(new String[tmp.size()]);
        mOffset = 0;
        mLength = mPath.length;
    }

    public static Path parse(String p) throws PathFormatException {
        // Each piece produced by the split goes through the segment checks, so an empty piece
        // makes parsing fail.
        String[] s = UtilText.split(p, '/');

        return new Path(s);
    }

    private void checkSegment(CharSequence segment) throws PathFormatException {
        if (segment == null || segment.length() == 0) {
            throw new PathFormatException("a path element may not be empty");
        }
        for (int i = 0, n = segment.length(); i < n; i++) {
            if (segment.charAt(i) == '/') {
                throw new PathFormatException("the path element is invalid: " + segment);
            }
        }
    }

    /**
     * Returns a segment as string, where the first element is 0.
     */
    public String getName(int idx) {
        // Only an index past the last segment is caught here: with offset 0 and length 3, idx 3
        // gives 3 > 2 and throws.
        if (mOffset + idx > mOffset + mLength - 1) {
            throw new IndexOutOfBoundsException(idx + " from " + (mOffset + mLength - 1));
        }

        return mPath[mOffset + idx];
    }

    public int getNameCount() {
        return mLength;
    }

    /**
     * Returns the last segment identifier
     */
    public String getName() {
        if (mLength == 0) {
            return "";
        }
        return mPath[mOffset + mLength - 1];
    }

    public Path getParent() {
        // A path with one or zero segments has no parent: a/b yields a, and a yields null.
        if (mLength - 1 <= 0) {
            return null;
        }

        return new Path(mPath, mOffset, mLength - 1);
    }

    public boolean isEmpty() {
        return mLength == 0;
    }

    @Override
    public String toString() {
        // Joins the window with '/' and drops the trailing separator, so a/b renders as "a/b" with
        // no leading slash, and an empty path renders as "".
        int max = mOffset + mLength;
        StringBuilder sb = new StringBuilder();
        for (int i = mOffset; i < max; i++) {
            sb.append(mPath[i]);
            sb.append('/');

        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);

        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Path path = (Path) o;

        if (mLength != path.mLength) { return false; }
        int max = mOffset + mLength;
        for (int i = mOffset, j = path.mOffset; i < max; i++, j++) {
            if (!mPath[i].equals(path.mPath[j])) { return false; }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the 31-based List.hashCode formula over the windowed segments, which keeps it
        // consistent with equals.
        int result = 1;
        int max = mOffset + mLength;
        for (int i = mOffset; i < max; i++) {
            result = 31 * result + mPath[i].hashCode();
        }

        return result;
    }

    /**
     * Unchecked, so callers need not declare it.
     */
    public static class PathFormatException extends RuntimeException {
        public PathFormatException() {
        }

        public PathFormatException(String message) {
            super(message);
        }

        public PathFormatException(String message, Throwable cause) {
            super(message, cause);
        }

        public PathFormatException(Throwable cause) {
            super(cause);
        }
    }
}
