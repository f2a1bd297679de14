package com.garsavio.android.elementtree.tasks;

import android.graphics.Bitmap;
import android.view.View;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.BitmapUtils;
import com.garsavio.android.helpers.Snapshot2;
import com.garsavio.util.ElementCollector;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The scroll, text, seek bar, selection and click helpers hand their task to UiTask.post and
 * return without a result.
 */
public class UITasks {

    public static UiTask createScrollTask(View v, int deltaX, int deltaY) {
        return new UITasks$ScrollTask(v, deltaX, deltaY, true);
    }


    public static UiTask createSeekBarProgressTask(View v, Double value) {
        return new UITasks$SetSeekBarProgressTask(v, value);
    }


    public static UiTask createSetTextTask(View v, String text) {
        return new UITasks$SetTextTask(v, text);
    }


    /**
     * captureBytes passes its quality and highlight flag here as imageIndex and snapshot.
     */
    public static byte[] captureViewBytes(UiElement element, String imageFormat, int imageIndex, boolean snapshot) {
        List<UiElement> foundViews = ElementCollector.collectViews(element);
        return captureBitmapBytes(foundViews, imageFormat, imageIndex, snapshot);
    }


    public static void scrollTo(View v, int deltaX, int deltaY) {
        UiTask.post(v, createScrollTask(v, deltaX, deltaY));
    }


    public static void setSeekBarProgress(View v, Double value) {
        UiTask.post(v, createSeekBarProgressTask(v, value));
    }


    public static void setText(View v, String text) {
        UiTask.post(v, createSetTextTask(v, text));
    }


    /**
     * Synchronized so captures never overlap. The part bitmaps are recycled after merging and the
     * merged bitmap after compressing. Returns null when merging yields nothing or compression
     * throws IOException.
     */
    public static synchronized byte[] captureBitmapBytes(List<UiElement> elements, String imageFormat, int imageIndex, boolean snapshot) {
        byte[] bytes = null;
        try {
            ArrayList<Snapshot2> bitmaps = collectDrawingCache(elements, imageFormat, imageIndex, snapshot);
            
            Bitmap bitmap = BitmapUtils.mergeImages(bitmaps);
            BitmapUtils.recycleAll(bitmaps);

            if (bitmap == null) return null;
            
            bytes = BitmapUtils.compressBitmap(bitmap, imageFormat, imageIndex);
            bitmap.recycle();
        } catch (IOException e) {
            ErrorLog.log(e);
        }
        return bytes;
    }


    /**
     * Compresses an already drawn bitmap; null for a null bitmap or a failed compression.
     */
    public static byte[] captureBitmapBytes(Bitmap bitmap, String imageFormat, int imageIndex, boolean snapshot) {
        try {
            return bitmap == null ? null : BitmapUtils.compressBitmap(bitmap, imageFormat, imageIndex);
        } catch (IOException e) {
            ErrorLog.log(e);
            return null;
        }
    }


    public static UiTask createSelectItemTask(View v, int selectIndex) {
        return new UITasks$SetSelectedItemTask(v, selectIndex);
    }


    /**
     * With snapshot true the list must be non-empty, since the first element's view picks the UI
     * thread. The result is null if the task failed.
     */
    private static ArrayList<Snapshot2> collectDrawingCache(List<UiElement> elements, String imageFormat, int imageIndex, boolean snapshot) {
        UITasks$GetDrawingCacheTask task = new UITasks$GetDrawingCacheTask(elements, imageFormat, imageIndex);
        
        // either post the task to the view's UI thread and wait, or run it on the current thread
        if (snapshot) {
            task.setTimeout(5000L);
            UiTask.postWait(elements.get(0).getView(), task);
        } else {
            task.run();
        }
        return task.getResults();
    }


    public static UiTask createScrollToIndexTask(View v, int scrollIndex) {
        return new UITasks$ScrollToIndexTask(v, scrollIndex);
    }


    public static void selectItemAt(View v, int selectIndex) {
        UiTask.post(v, createSelectItemTask(v, selectIndex));
    }


    public static void scrollToIndex(View v, int scrollIndex) {
        UiTask.post(v, createScrollToIndexTask(v, scrollIndex));
    }


    public static UiTask createPerformClickTask(View v) {
        return new UITasks$PerformClickTask(v);
    }


    public static void performClick(View v) {
        UiTask.post(v, createPerformClickTask(v));
    }

}
