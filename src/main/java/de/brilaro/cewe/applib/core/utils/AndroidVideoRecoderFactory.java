package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.brilaro.wdg.ffmpeg.VideoRecoder;
import com.brilaro.wdg.ffmpeg.VideoRecoderFactory;

import java.io.File;
import java.io.IOException;

/**
 * The video recoders of the app. The recoding library of the device build (ffmpeg) is not part of this build,
 * so {@link #create(File)} checks that the file is a readable video and then reports that no recoder is there.
 */
public class AndroidVideoRecoderFactory implements VideoRecoderFactory {

    private final Context mContext;

    public AndroidVideoRecoderFactory(Context context) {
        mContext = context;
    }

    @Override
    public VideoRecoder create(File input) throws IOException {
        if (!input.isFile()) {
            throw new IOException("no such video: " + input);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input.getAbsolutePath());
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                throw new IOException("not a video: " + input);
            }
        } catch (RuntimeException e) {
            throw new IOException("not a video: " + input, e);
        } finally {
            retriever.release();
        }
        throw new IOException("no video recoder in this build for " + input);
    }
}
