package com.garsavio.android.elementtree.tasks;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.BitmapUtils;
import com.garsavio.android.helpers.Snapshot2;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures each element into a snapshot. Elements whose capture returns null are skipped, so the
 * list can be shorter than the input.
 */
class UITasks$GetDrawingCacheTask extends UiTask {
    ArrayList<Snapshot2> results = null;
    List<UiElement> views;
    int imageIndex;
    String imageFormat;

    public UITasks$GetDrawingCacheTask(List<UiElement> views, String imageFormat, int imageIndex) {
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
        // results stays null until this finishes and is null after an exception. complete() in
        // finally releases a waiting poster.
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
