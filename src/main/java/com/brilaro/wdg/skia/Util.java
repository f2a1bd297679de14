package com.brilaro.wdg.skia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the file helpers of the maker's native library.
 */
public final class Util {
   private Util() {
   }

   /** Writes the rest of the stream into the file (replacing it); the stream stays open. */
   public static void transfer(InputStream in, File file) throws IOException {
      try (OutputStream out = new FileOutputStream(file)) {
         byte[] buf = new byte[64 * 1024];
         int n;
         while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
         }
      }
   }
}
