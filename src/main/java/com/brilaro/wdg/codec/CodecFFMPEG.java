package com.brilaro.wdg.codec;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;

import de.brilaro.wdg.android.AndroidBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the video frame codec of the maker's ffmpeg binding: reads a video's size and
 * first frame through android.media.MediaMetadataRetriever. It does not encode.
 */
public class CodecFFMPEG implements ImageCodec {

   private interface Job<T> {
      T run(MediaMetadataRetriever r);
   }

   private static <T> T withVideo(InputStream in, Job<T> job) {
      File tmp = null;
      MediaMetadataRetriever r = new MediaMetadataRetriever();
      try {
         tmp = File.createTempFile("frame", ".bin");
         try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
               out.write(buf, 0, n);
            }
         }
         r.setDataSource(tmp.getAbsolutePath());
         return job.run(r);
      } catch (IOException | RuntimeException e) {
         return null;
      } finally {
         try {
            r.release();
         } catch (IOException | RuntimeException e) {
            // released anyway
         }
         if (tmp != null) {
            tmp.delete();
         }
      }
   }

   @Override
   public IBitmap decode(IGraphics graphics, InputStream inputStream) {
      return withVideo(inputStream, r -> {
         Bitmap frame = r.getFrameAtTime(0);
         if (frame == null) {
            return null;
         }
         IBitmap b = AndroidBitmap.wrap(frame.copy(Bitmap.Config.ARGB_8888, true));
         return b.getGraphics() == graphics ? b : copyTo(graphics, b);
      });
   }

   private static IBitmap copyTo(IGraphics graphics, IBitmap b) {
      IBitmap t = graphics.createBitmap(b.getWidth(), b.getHeight(), b.getPixelFormat());
      graphics.createCanvas(t).drawBitmap(b, 0, 0, null);
      b.destroy();
      return t;
   }

   @Override
   public ImageInfo decode(InputStream inputStream) {
      return withVideo(inputStream, r -> {
         String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
         String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
         if (w == null || h == null) {
            return null;
         }
         String rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
         ImageOrientation o = ImageOrientation.TopLeftSide;
         if ("90".equals(rot)) {
            o = ImageOrientation.RightSideTop;
         } else if ("180".equals(rot)) {
            o = ImageOrientation.BottomRightSide;
         } else if ("270".equals(rot)) {
            o = ImageOrientation.LeftSideBottom;
         }
         return new ImageInfo(new Dimension(Integer.parseInt(w), Integer.parseInt(h)), o, null);
      });
   }

   @Override
   public void encode(IBitmap bitmap, OutputStream outputStream, int mode) throws EncodingException {
      throw new EncodingException("video frames are not encoded");
   }
}
