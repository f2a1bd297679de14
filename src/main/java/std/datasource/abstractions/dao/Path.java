package std.datasource.abstractions.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.Optional;

/**
 * An immutable path of name segments, relative to the root of a data source. Its text form is
 * "/a/b/c" (the root is "/"); parse also takes it without the leading or with a trailing slash.
 */
public final class Path {
    private static final Path ROOT = new Path(Collections.emptyList());

    private final List<String> mSegments;

    private Path(List<String> segments) {
        mSegments = segments;
    }

    public static Path create(String... segments) {
        return create(Arrays.asList(segments));
    }

    public static Path create(List<String> segments) {
        List<String> list = new ArrayList<>(segments.size());
        for (String s : segments) {
            if (s == null || s.isEmpty()) {
                throw new IllegalArgumentException("empty path segment in " + segments);
            }
            list.add(s);
        }
        return new Path(Collections.unmodifiableList(list));
    }

    /**
     * @return the path of the "/"-separated text, none for null
     */
    public static Optional<Path> parse(String text) {
        if (text == null) {
            return Optional.none();
        }
        List<String> list = new ArrayList<>();
        for (String s : text.split("/")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return Optional.some(new Path(Collections.unmodifiableList(list)));
    }

    public static Path getRoot() {
        return ROOT;
    }

    /**
     * @return parent followed by the segments of child
     */
    public static Path merge(Path parent, Path child) {
        return parent.concate(child);
    }

    public static Path createChild(Path parent, String... names) {
        return parent.concate(create(names));
    }

    /**
     * @return the path of the absolute file name
     */
    public static Path fromFile(File file) {
        return parse(file.getAbsolutePath().replace(File.separatorChar, '/')).get();
    }

    public Path concate(Path other) {
        List<String> list = new ArrayList<>(mSegments);
        list.addAll(other.mSegments);
        return new Path(Collections.unmodifiableList(list));
    }

    public int getSegmentCount() {
        return mSegments.size();
    }

    public String getSegment(int i) {
        return mSegments.get(i);
    }

    public List<String> getSegments() {
        return mSegments;
    }

    /**
     * @return the last segment, "" for the root
     */
    public String getName() {
        return mSegments.isEmpty() ? "" : mSegments.get(mSegments.size() - 1);
    }

    public String getLastSegment() {
        return getName();
    }

    public boolean isEmpty() {
        return mSegments.isEmpty();
    }

    /**
     * @return the path without its last segment; none for the root
     */
    public Optional<Path> getParent() {
        if (mSegments.isEmpty()) {
            return Optional.none();
        }
        return Optional.some(new Path(mSegments.subList(0, mSegments.size() - 1)));
    }

    public boolean startsWith(Path prefix) {
        return mSegments.size() >= prefix.mSegments.size()
                && mSegments.subList(0, prefix.mSegments.size()).equals(prefix.mSegments);
    }

    /**
     * @return this path without the leading base
     * @throws IllegalArgumentException if this path is not below base
     */
    public Path relativeTo(Path base) {
        if (!startsWith(base)) {
            throw new IllegalArgumentException(this + " is not below " + base);
        }
        return new Path(mSegments.subList(base.mSegments.size(), mSegments.size()));
    }

    /**
     * @return the segments from start (inclusive) to end (exclusive)
     */
    public Path subset(int start, int end) {
        return new Path(mSegments.subList(start, end));
    }

    public Id toId(String dataSourceId) {
        return Id.create(dataSourceId, this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && mSegments.equals(((Path) o).mSegments);
    }

    @Override
    public int hashCode() {
        return mSegments.hashCode();
    }

    @Override
    public String toString() {
        if (mSegments.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : mSegments) {
            sb.append('/').append(s);
        }
        return sb.toString();
    }
}
