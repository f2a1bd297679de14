package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

import de.brilaro.core.concurrent.ListeningExecutorService;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Shows a frame of a video (the first one until another is chosen).
 */
public class ViewVideo extends ViewImage2 {

    private int mCurrentFrameIndex = 0;

    public ViewVideo(Context context) {
        super(context);
    }

    /** The index of the frame shown. */
    public int getCurrentFrameIndex() {
        return mCurrentFrameIndex;
    }

    /** Loads the first frame of the video entry (its local file) on the executor. */
    public void loadFrame(DataSourcePool pool, Id id, ListeningExecutorService executor) {
        executor.submit(() -> {
            File file = DS.provideLocalFile(pool, id);
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(file.getAbsolutePath());
                Bitmap frame = r.getFrameAtTime(0);
                if (frame != null) {
                    Task.create(Exec.inMain(), () -> {
                        mCurrentFrameIndex = 0;
                        setImage(frame);
                        return Result.none();
                    });
                }
            } finally {
                r.release();
            }
            return null;
        });
    }
}
