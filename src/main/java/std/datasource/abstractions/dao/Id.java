package std.datasource.abstractions.dao;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.Optional;

/**
 * An immutable address of an entry: the id of its data source and a list of segments. Its text
 * form is "vfs://dataSourceId/seg1/seg2" with each segment URL-encoded.
 */
public final class Id implements Comparable<Id> {
    private static final String SCHEME = "vfs://";

    private final String mDataSourceId;
    private final List<String> mSegments;

    private Id(String dataSourceId, List<String> segments) {
        if (dataSourceId == null) {
            throw new IllegalArgumentException("data source id is null");
        }
        mDataSourceId = dataSourceId;
        mSegments = Collections.unmodifiableList(segments);
    }

    public static Id create(String dataSourceId, String... segments) {
        return new Id(dataSourceId, new ArrayList<>(Arrays.asList(segments)));
    }

    public static Id create(String dataSourceId, List<String> segments) {
        return new Id(dataSourceId, new ArrayList<>(segments));
    }

    public static Id create(String dataSourceId, Path path) {
        return new Id(dataSourceId, new ArrayList<>(path.getSegments()));
    }

    public static Id createEmpty(String dataSourceId) {
        return new Id(dataSourceId, new ArrayList<>());
    }

    public static Id createChild(Id parent, String... segments) {
        List<String> list = new ArrayList<>(parent.mSegments);
        list.addAll(Arrays.asList(segments));
        return new Id(parent.mDataSourceId, list);
    }

    /**
     * @return the id of the text form, none if the text is no id
     */
    public static Optional<Id> parse(String text) {
        if (text == null || !text.startsWith(SCHEME)) {
            return Optional.none();
        }
        String rest = text.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        String dsId = slash < 0 ? rest : rest.substring(0, slash);
        if (dsId.isEmpty()) {
            return Optional.none();
        }
        List<String> segments = new ArrayList<>();
        if (slash >= 0) {
            for (String s : rest.substring(slash + 1).split("/")) {
                if (!s.isEmpty()) {
                    try {
                        segments.add(URLDecoder.decode(s, "UTF-8"));
                    } catch (Exception e) {
                        return Optional.none();
                    }
                }
            }
        }
        return Optional.some(new Id(dsId, segments));
    }

    public String getDataSourceId() {
        return mDataSourceId;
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
     * @return the last segment, "" for an empty id
     */
    public String getLastSegment() {
        return mSegments.isEmpty() ? "" : mSegments.get(mSegments.size() - 1);
    }

    public boolean isEmpty() {
        return mSegments.isEmpty();
    }

    /**
     * @return the id without its last segment; none for an empty id
     */
    public Optional<Id> getStructuralParent() {
        if (mSegments.isEmpty()) {
            return Optional.none();
        }
        return Optional.some(new Id(mDataSourceId, new ArrayList<>(mSegments.subList(0, mSegments.size() - 1))));
    }

    /**
     * @return the segments as a path
     */
    public Path toPath() {
        return Path.create(mSegments);
    }

    /**
     * @return the text form stored in documents, read back by {@link #parse(String)}
     */
    public String toJson() {
        return toString();
    }

    /**
     * @return the segments joined by the separator
     */
    public String join(String separator) {
        return String.join(separator, mSegments);
    }

    /**
     * @return a readable one-line form: the data source id and the segments, not encoded
     */
    public String toDebug() {
        return mDataSourceId + ":/" + String.join("/", mSegments);
    }

    @Override
    public int compareTo(Id o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Id)) {
            return false;
        }
        Id id = (Id) o;
        return mDataSourceId.equals(id.mDataSourceId) && mSegments.equals(id.mSegments);
    }

    @Override
    public int hashCode() {
        return 31 * mDataSourceId.hashCode() + mSegments.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(SCHEME).append(mDataSourceId).append('/');
        for (int i = 0; i < mSegments.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(URLEncoder.encode(mSegments.get(i), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }
}
