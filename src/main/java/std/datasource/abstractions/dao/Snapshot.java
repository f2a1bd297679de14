package std.datasource.abstractions.dao;

/**
 * A saved state of a data source: a transaction (commit) or a tag.
 */
public final class Snapshot {
    public enum SnapshotKind {
        Transaction,
        Tag
    }

    private final String mId;
    private final String mName;
    private final String mMessage;
    private final long mTimestamp;
    private final SnapshotKind mKind;

    private Snapshot(String id, String name, String message, long timestamp, SnapshotKind kind) {
        mId = id;
        mName = name;
        mMessage = message;
        mTimestamp = timestamp;
        mKind = kind;
    }

    public static Snapshot create(String id, String name, String message, long timestamp, SnapshotKind kind) {
        return new Snapshot(id, name, message, timestamp, kind);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public SnapshotKind getKind() {
        return mKind;
    }

    @Override
    public String toString() {
        return mKind + " " + mName + " (" + mId + ")";
    }
}
