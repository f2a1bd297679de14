package de.brilaro.ds.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store (photos and videos of external storage) read through the
 * ContentResolver. Entries are grouped in buckets (the folders holding them). In legacy mode the
 * files are read from their paths, otherwise through their content URIs.
 */
public class MediaStore {

    /** Media types of the files table. */
    static final int MEDIA_TYPE_IMAGE = 1;
    static final int MEDIA_TYPE_VIDEO = 3;

    /** One photo or video. */
    public static final class Entry {
        public final long   id;
        public final String bucketId;
        public final String displayName;
        public final String path;
        public final int    mediaType;
        public final int    width;
        public final int    height;
        public final int    orientation;
        public final long   size;
        public final long   takenAt;
        public final long   modified;

        Entry(long id, String bucketId, String displayName, String path, int mediaType, int width, int height,
              int orientation, long size, long takenAt, long modified) {
            this.id = id;
            this.bucketId = bucketId;
            this.displayName = displayName;
            this.path = path;
            this.mediaType = mediaType;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.size = size;
            this.takenAt = takenAt;
            this.modified = modified;
        }
    }

    /** A folder holding media. */
    public static final class Bucket {
        public final String id;
        public final String name;
        public long   modified;

        Bucket(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final String[] PROJECTION = {
            MediaEntryColumns.ID, MediaEntryColumns.BUCKET_ID, MediaEntryColumns.BUCKET_NAME,
            MediaEntryColumns.DISPLAY_NAME, MediaEntryColumns.DATA, MediaEntryColumns.MEDIA_TYPE,
            MediaEntryColumns.WIDTH, MediaEntryColumns.HEIGHT, MediaEntryColumns.ORIENTATION,
            MediaEntryColumns.SIZE, MediaEntryColumns.TAKEN_AT, MediaEntryColumns.MODIFIED};

    private static final String MEDIA_SELECTION = MediaEntryColumns.MEDIA_TYPE + " IN (?, ?)";

    private final Context mContext;
    private boolean       mLegacyMode;

    public MediaStore(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** With true, files are read by their paths (column _data). */
    public void setLegacyMode(boolean legacyMode) {
        mLegacyMode = legacyMode;
    }

    static Uri filesUri() {
        return android.provider.MediaStore.Files.getContentUri("external");
    }

    private List<Entry> query(String selection, String[] args) {
        List<Entry> list = new ArrayList<>();
        ContentResolver cr = mContext.getContentResolver();
        try (Cursor c = cr.query(filesUri(), PROJECTION, selection, args, MediaEntryColumns.TAKEN_AT + " DESC")) {
            if (c == null) {
                return list;
            }
            while (c.moveToNext()) {
                list.add(new Entry(c.getLong(0), c.getString(1), c.getString(3), c.getString(4), c.getInt(5),
                        c.getInt(6), c.getInt(7), c.getInt(8), c.getLong(9), c.getLong(10), c.getLong(11)));
            }
        }
        return list;
    }

    private static String[] mediaArgs(String... more) {
        String[] args = new String[2 + more.length];
        args[0] = String.valueOf(MEDIA_TYPE_IMAGE);
        args[1] = String.valueOf(MEDIA_TYPE_VIDEO);
        System.arraycopy(more, 0, args, 2, more.length);
        return args;
    }

    /** The buckets holding photos or videos, in the order of their newest entry. */
    public List<Bucket> getBuckets() {
        Map<String, Bucket> buckets = new LinkedHashMap<>();
        ContentResolver cr = mContext.getContentResolver();
        try (Cursor c = cr.query(filesUri(), PROJECTION, MEDIA_SELECTION, mediaArgs(), MediaEntryColumns.TAKEN_AT + " DESC")) {
            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(1);
                    Bucket b = buckets.get(id);
                    if (b == null) {
                        b = new Bucket(id, c.getString(2));
                        buckets.put(id, b);
                    }
                    b.modified = Math.max(b.modified, c.getLong(11));
                }
            }
        }
        return new ArrayList<>(buckets.values());
    }

    /** The photos and videos of the bucket, newest first. */
    public List<Entry> getEntries(String bucketId) {
        return query(MEDIA_SELECTION + " AND " + MediaEntryColumns.BUCKET_ID + " = ?", mediaArgs(bucketId));
    }

    /** The photo or video with the id, or null. */
    public Entry getEntry(long id) {
        List<Entry> l = query(MEDIA_SELECTION + " AND " + MediaEntryColumns.ID + " = ?", mediaArgs(String.valueOf(id)));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The bucket with the id, or null. */
    public Bucket getBucket(String bucketId) {
        for (Bucket b : getBuckets()) {
            if (b.id.equals(bucketId)) {
                return b;
            }
        }
        return null;
    }

    public InputStream open(Entry e) throws IOException {
        if (mLegacyMode && e.path != null) {
            return new java.io.FileInputStream(e.path);
        }
        InputStream in = mContext.getContentResolver().openInputStream(ContentUris.withAppendedId(filesUri(), e.id));
        if (in == null) {
            throw new FileNotFoundException("no stream for media " + e.id);
        }
        return in;
    }

    public File getFile(Entry e) {
        return e.path == null ? null : new File(e.path);
    }
}
