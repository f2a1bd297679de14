package com.brilaro.wdg.bitmap;

import android.media.MediaMetadataRetriever;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Reads the infos of videos (through android.media.MediaMetadataRetriever) and keeps the last
 * ones in memory.
 */
public final class VideoCreatorQueue {
   private static final InfoCache<Id, VideoInfo> sInfos = new InfoCache<>(64);

   private VideoCreatorQueue() {
   }

   public static Result<VideoInfo, DecErr> decodeVideoInfo(DataSourcePool pool, Id id) {
      VideoInfo cached = sInfos.get(id);
      if (cached != null) {
         return Result.ok(cached);
      }
      try {
         Result<VideoInfo, DecErr> res = DS.read(pool, id, in -> Result.ok(decodeVideoInfo(in)))
               .ifErr(err -> Result.err(DecErr.fromDataSource(err)));
         res.ifOk(info -> {
            sInfos.put(id, info);
            return Result.ok(info);
         });
         return res;
      } catch (DecodingException e) {
         return Result.err(new DecErr(DecErrType.UnsupportedFormat, e));
      }
   }

   /** Reads the info of the video data; DecodingException if it is no readable video. */
   public static VideoInfo decodeVideoInfo(InputStream in) throws IOException {
      File tmp = File.createTempFile("video", ".bin");
      try {
         try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
               out.write(buf, 0, n);
            }
         }
         MediaMetadataRetriever r = new MediaMetadataRetriever();
         try {
            r.setDataSource(tmp.getAbsolutePath());
            int w = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (w <= 0 || h <= 0) {
               throw new DecodingException("no video");
            }
            int rotation = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            long ms = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int frames = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            float fps = ms > 0 && frames > 0 ? frames * 1000f / ms : 30f;
            return new VideoInfo(new Dimension(w, h), rotation,
                  Scalar.UnitTime.time(ms, Scalar.UnitTime.MILLISECONDS).getAs(Scalar.UnitTime.SECONDS), fps);
         } catch (RuntimeException e) {
            if (e instanceof DecodingException) {
               throw e;
            }
            throw new DecodingException("cannot read video", e);
         } finally {
            try {
               r.release();
            } catch (IOException | RuntimeException e) {
               // released anyway
            }
         }
      } finally {
         tmp.delete();
      }
   }

   private static int parse(String s) {
      if (s == null) {
         return 0;
      }
      try {
         return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
         return 0;
      }
   }
}
