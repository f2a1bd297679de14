/*
 * Builds UiTask objects for view edits, scrolls, clicks and screen captures. The create methods
 * only build a task, and the matching methods hand it to UiTask.post with the target view without
 * waiting. Each task calls complete in a finally block, so completion is signalled even when the
 * view cast or the call throws. A capture runs a GetDrawingCacheTask either in place or posted
 * with a five-second timeout and awaited, then merges the snapshots and compresses the result.
 */
package com.garsavio.android.elementtree.tasks;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.BitmapUtils;
import com.garsavio.android.helpers.Snapshot2;
import com.garsavio.util.ElementCollector;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UITasks {

    /**
     * The task is always relative, so scrollTo moves the view by the deltas rather than to an
     * absolute position.
     */
    public static UiTask createScrollTask(View v, int deltaX, int deltaY) {
        return new ScrollTask(v, deltaX, deltaY, true);
    }


    public static UiTask createSeekBarProgressTask(View v, Double value) {
        return new SetSeekBarProgressTask(v, value);
    }


    public static UiTask createSetTextTask(View v, String text) {
        return new SetTextTask(v, text);
    }


    /**
     * Gathers the views that belong to the element and captures them as one image; snapshot
     * decides whether the capture is posted and awaited or run on the calling thread.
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
     * synchronized, so only one merged capture runs at a time. Null from the merge gives null, and
     * an IOException from compression is logged and gives null.
     */
    public static synchronized byte[] captureBitmapBytes(List<UiElement> elements, String imageFormat, int imageIndex, boolean snapshot) {
        byte[] bytes = null;
        try {
            ArrayList<Snapshot2> bitmaps = collectDrawingCache(elements, imageFormat, imageIndex, snapshot);
            
            Bitmap bitmap = BitmapUtils.mergeImages(bitmaps);
            // The snapshots are recycled once merged, and the merged bitmap is recycled after
            // compression.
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
        return new SetSelectedItemTask(v, selectIndex);
    }


    /**
     * With snapshot set, the first element's view is the posting target, so the list must be
     * non-empty. The results stay null if the task threw or had not run by the end of the wait.
     */
    private static ArrayList<Snapshot2> collectDrawingCache(List<UiElement> elements, String imageFormat, int imageIndex, boolean snapshot) {
        GetDrawingCacheTask task = new GetDrawingCacheTask(elements, imageFormat, imageIndex);
        
        // either post the task to the view's UI thread and wait, or run it on the current thread
        if (snapshot) {
            // Timeout in milliseconds.
            task.setTimeout(5000L);
            UiTask.postWait(elements.get(0).getView(), task);
        } else {
            task.run();
        }
        return task.getResults();
    }


    public static UiTask createScrollToIndexTask(View v, int scrollIndex) {
        return new ScrollToIndexTask(v, scrollIndex);
    }


    public static void selectItemAt(View v, int selectIndex) {
        UiTask.post(v, createSelectItemTask(v, selectIndex));
    }


    public static void scrollToIndex(View v, int scrollIndex) {
        UiTask.post(v, createScrollToIndexTask(v, scrollIndex));
    }


    public static UiTask createPerformClickTask(View v) {
        return new PerformClickTask(v);
    }


    public static void performClick(View v) {
        UiTask.post(v, createPerformClickTask(v));
    }


    /**
     * Scrolls a view by a delta (relative) or to a position.
     */
    static class ScrollTask extends UiTask {
        final View view;
        final int x;
        final int y;
        /**
         * true selects scrollBy and false selects scrollTo.
         */
        final boolean relative;

        ScrollTask(View view, int x, int y, boolean relative) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.relative = relative;
        }

        @Override
        public void run() {
            try {
                if (relative)
                    view.scrollBy(x, y);
                else
                    view.scrollTo(x, y);
            } finally {
                complete();
            }
        }
    }

    /**
     * Sets the progress of a seek bar (any ProgressBar).
     */
    static class SetSeekBarProgressTask extends UiTask {
        final View view;
        final Double value;

        SetSeekBarProgressTask(View view, Double value) {
            this.view = view;
            this.value = value;
        }

        @Override
        public void run() {
            // intValue truncates toward zero, so 42.9 becomes progress 42; the view must be a
            // ProgressBar.
            try {
                ((ProgressBar) view).setProgress(value.intValue());
            } finally {
                complete();
            }
        }
    }

    /**
     * Replaces the text of a text view or edit field.
     */
    static class SetTextTask extends UiTask {
        final View view;
        final String text;

        SetTextTask(View view, String text) {
            this.view = view;
            this.text = text;
        }

        @Override
        public void run() {
            // The view must be a TextView; any other view makes the cast throw, though complete
            // still runs.
            try {
                ((TextView) view).setText(text);
            } finally {
                complete();
            }
        }
    }

    /**
     * Snapshots each element with BitmapUtils.captureElement and drops null snapshots. results
     * holds the list once run finishes, and null before that or after an exception.
     */
    static class GetDrawingCacheTask extends UiTask {
        ArrayList<Snapshot2> results = null;
        List<UiElement> views;
        int imageIndex;
        String imageFormat;

        public GetDrawingCacheTask(List<UiElement> views, String imageFormat, int imageIndex) {
            this.views = views;
            this.imageIndex = imageIndex;
            this.imageFormat = imageFormat;
        }

        private ArrayList<Snapshot2> collectDrawingCaches() {
            ArrayList<Snapshot2> result = new ArrayList<Snapshot2>();
            for(UiElement view : views) {
                Snapshot2 snapshot = BitmapUtils.captureElement(view);
                if (snapshot != null) {
                    result.add(snapshot);
                }
            }

            return result;
        }

        public ArrayList<Snapshot2> getResults() {
            return this.results;
        }

        @Override
        public void run() {
            try {
                this.results = collectDrawingCaches();
            } catch (Exception e) {
                ErrorLog.log(e);
                this.results = null;
            } finally {
                complete();
            }
        }
    }

    /**
     * Selects an item of a spinner or list by index.
     */
    static class SetSelectedItemTask extends UiTask {
        final View view;
        final int index;

        SetSelectedItemTask(View view, int index) {
            this.view = view;
            this.index = index;
        }

        @Override
        public void run() {
            // The view must be an AdapterView or the cast throws.
            try {
                ((AdapterView) view).setSelection(index);
            } finally {
                complete();
            }
        }
    }

    /**
     * Scrolls a list so the item at an index is shown.
     */
    static class ScrollToIndexTask extends UiTask {
        final View view;
        final int index;

        ScrollToIndexTask(View view, int index) {
            this.view = view;
            this.index = index;
        }

        @Override
        public void run() {
            // smoothScrollToPosition animates, so the list may still be moving when complete is
            // signalled.
            try {
                ((AbsListView) view).smoothScrollToPosition(index);
            } finally {
                complete();
            }
        }
    }

    /**
     * Clicks a view through its click listener.
     */
    static class PerformClickTask extends UiTask {
        final View view;

        PerformClickTask(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            try {
                // performClick calls the view's click listener directly, with no touch event.
                view.performClick();
            } finally {
                complete();
            }
        }
    }
}
