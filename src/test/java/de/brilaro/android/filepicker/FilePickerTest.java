package de.brilaro.android.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.ds.mediastore.MediaEntryColumns;
import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * The file picker lists the device's albums, camera roll and folders and keeps a selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FilePickerTest {

    /** The device's media store with two buckets: "Camera" (two photos) and "Holidays" (one). */
    public static class FakeMediaProvider extends ContentProvider {
        private static final Object[][] ROWS = {
                // _id, bucket_id, bucket, name, data, type, w, h, orientation, size, taken, modified
                {11L, "100", "Camera", "IMG_1.jpg", "/sdcard/DCIM/Camera/IMG_1.jpg", 1, 400, 300, 0, 1000L, 3000L, 3L},
                {12L, "100", "Camera", "IMG_2.jpg", "/sdcard/DCIM/Camera/IMG_2.jpg", 1, 400, 300, 90, 1200L, 2000L, 2L},
                {21L, "200", "Holidays", "beach.jpg", "/sdcard/Pictures/Holidays/beach.jpg", 1, 800, 600, 0, 2000L, 1000L, 1L},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaEntryColumns.ID, MediaEntryColumns.BUCKET_ID,
                    MediaEntryColumns.BUCKET_NAME, MediaEntryColumns.DISPLAY_NAME, MediaEntryColumns.DATA,
                    MediaEntryColumns.MEDIA_TYPE, MediaEntryColumns.WIDTH, MediaEntryColumns.HEIGHT,
                    MediaEntryColumns.ORIENTATION, MediaEntryColumns.SIZE, MediaEntryColumns.TAKEN_AT,
                    MediaEntryColumns.MODIFIED});
            for (Object[] row : ROWS) {
                if (selection.contains(MediaEntryColumns.BUCKET_ID) && !row[1].equals(args[2])) {
                    continue;
                }
                if (selection.contains("AND " + MediaEntryColumns.ID + " =") && !row[0].toString().equals(args[2])) {
                    continue;
                }
                c.addRow(row);
            }
            return c;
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

    private Activity mActivity;
    private IFilePicker mPicker;
    private final List<String> mLocNames = new ArrayList<>();

    private static String sState = "";

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached: " + sState, condition.getAsBoolean());
    }

    /** The item views of the list shown (the picker frame holds one page, its list is a scroll view). */
    private List<View> items() {
        ViewGroup frame = (ViewGroup) mPicker.getView();
        ViewGroup page = (ViewGroup) frame.getChildAt(0);
        ViewGroup scroll = page instanceof android.widget.ScrollView || page instanceof android.widget.HorizontalScrollView
                ? page : (ViewGroup) page.getChildAt(0);
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        sState = mPicker.getCurrentLocation() + " " + views;
        return views;
    }

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the registry is the process's: its device sources are made anew for this test's application
        SourceManager.init().addSource(new SourceAlbums(RuntimeEnvironment.getApplication()));
        SourceManager.get().addSource(new SourceCameraRoll(RuntimeEnvironment.getApplication()));
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextProvider cp = new ContextProvider() {
            @Override
            public android.content.Context getContext() {
                return mActivity;
            }

            @Override
            public AuthCache getAuthCache() {
                return null;
            }
        };
        ServicePermissions<Activity> permissions = new ServicePermissions<>(new ServiceActivityEvents<>(mActivity));
        mPicker = new FilePickerBuilder(cp, permissions)
                .setSelectionStartMode(IFilePicker.SelectionStartMode.SINGLE_CLICK)
                .build();
        mPicker.registerOnChangeLocNameListener(name -> mLocNames.add(name.get("<sources>")));
        mActivity.setContentView(mPicker.getView());
    }

    @Test
    public void listsAlbumsCameraRollAndFoldersAndKeepsASelection() throws InterruptedException {
        mPicker.load(null);
        waitFor(() -> items().size() == 3);
        assertFalse(mPicker.canGoUp());

        // the albums: the buckets of the media store
        items().get(0).performClick();
        waitFor(() -> mPicker.getCurrentLocation().isPresent() && items().size() == 2);
        assertEquals(Id.createEmpty("mediastore"), mPicker.getCurrentLocation().get());
        assertEquals("Albums", mLocNames.get(mLocNames.size() - 1));

        // open "Camera": its two photos, newest first
        items().get(0).performClick();
        Id camera = Id.create("mediastore", "b", "100");
        waitFor(() -> camera.equals(mPicker.getCurrentLocation().get(null)) && items().size() == 2);

        // a click selects the photo, a second click deselects it; the other photos stay selected
        Id newest = Id.create("mediastore", "m", "11");
        items().get(0).performClick();
        waitFor(() -> mPicker.getSelection().has(newest) && items().get(0).isSelected());
        items().get(1).performClick();
        waitFor(() -> mPicker.getSelection().getSelectedFiles().equals(java.util.Set.of(newest, Id.create("mediastore", "m", "12"))));
        items().get(1).performClick();
        waitFor(() -> mPicker.getSelection().getSelectedFiles().equals(java.util.Set.of(newest)));
        items().get(0).performClick();
        waitFor(() -> mPicker.getSelection().isEmpty());

        // up to the buckets, then to the sources
        mPicker.goUp();
        waitFor(() -> Id.createEmpty("mediastore").equals(mPicker.getCurrentLocation().get(null)));
        mPicker.goUp();
        waitFor(() -> !mPicker.canGoUp() && items().size() == 3);

        // the camera roll opens the "Camera" bucket directly
        items().get(1).performClick();
        waitFor(() -> camera.equals(mPicker.getCurrentLocation().get(null)) && items().size() == 2);
    }

    @Test
    public void loadsASavedLocation() throws InterruptedException {
        Id holidays = Id.create("mediastore", "b", "200");
        mPicker.load(new IFilePicker.LocationSettings("SourceAlbums", Optional.some(holidays), Optional.none(), Optional.none()));
        waitFor(() -> holidays.equals(mPicker.getCurrentLocation().get(null)) && items().size() == 1);
        assertEquals(holidays, mPicker.getLocationSettings().get().getDirectory().get());
        mPicker.goUp();
        waitFor(() -> Id.createEmpty("mediastore").equals(mPicker.getCurrentLocation().get(null)));
    }
}
