package com.brilaro.wdg.ffmpeg;

import java.io.File;
import java.io.IOException;

/**
 * Entry to video recoding: the platform sets its recoder factory at start.
 */
public final class MediaFileFactory {
   private static volatile VideoRecoderFactory sDefault;

   private MediaFileFactory() {
   }

   public static void setDefaultVideoRecoderFactory(VideoRecoderFactory factory) {
      sDefault = factory;
   }

   /** A recoder for the file; IOException if no recoder factory was set. */
   public static VideoRecoder createVideoRecoder(File input) throws IOException {
      VideoRecoderFactory f = sDefault;
      if (f == null) {
         throw new IOException("no video recoder on this platform");
      }
      return f.create(input);
   }
}
