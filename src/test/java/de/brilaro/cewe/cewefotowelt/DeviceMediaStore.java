package de.brilaro.cewe.cewefotowelt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.robolectric.Robolectric;

/**
 * The device's media store as the host plays it (Robolectric has none): the provider of MediaStore's authority that
 * answers the files table ({@code content://media/external/file}) for the photos on the device's external storage,
 * scanned at each query as the device's media scanner would have found them, and opens a photo by its content URI.
 * A photo keeps its id while the provider lives; one taken off the storage leaves the table.
 */
final class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase mDb;

    /** Registers the provider for MediaStore's authority in the app's content resolver. */
    static DeviceMediaStore register() {
        return Robolectric.buildContentProvider(DeviceMediaStore.class).create(android.provider.MediaStore.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, bucket_id TEXT,"
                + " bucket_display_name TEXT, _display_name TEXT, media_type INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER, _size INTEGER, datetaken INTEGER, date_modified INTEGER)");
        return true;
    }

    /** Puts the storage's photos into the table (new ones, changed ones), takes out those gone. */
    private synchronized void scan() {
        try (Cursor c = mDb.query("files", new String[]{"_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).isFile()) {
                    mDb.delete("files", "_data = ?", new String[]{c.getString(0)});
                }
            }
        }
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isDirectory()) {
                scan(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                ContentValues v = new ContentValues();
                v.put("_data", f.getAbsolutePath());
                // the platform's bucket id: the hash of the folder's path in lower case
                v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
                v.put("bucket_display_name", dir.getName());
                v.put("_display_name", f.getName());
                v.put("media_type", 1);
                v.put("width", o.outWidth);
                v.put("height", o.outHeight);
                v.put("orientation", 0);
                v.put("_size", f.length());
                v.put("datetaken", f.lastModified());
                v.put("date_modified", f.lastModified() / 1000);
                if (mDb.update("files", v, "_data = ?", new String[]{f.getAbsolutePath()}) == 0) {
                    mDb.insert("files", null, v);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = mDb.query("files", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))},
                null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("no media " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
