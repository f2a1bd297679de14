package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.ImageInfo;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image info decoder of the maker's Skia binding: size, orientation and EXIF
 * read through android.graphics.BitmapFactory and android.media.ExifInterface.
 */
public final class ImageDecoder {
   private ImageDecoder() {
   }

   /** Throws DecodingException if the data is no image, IOException if it can not be read. */
   public static ImageInfo decodeInfo(InputStream in) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) != -1) {
         bos.write(buf, 0, n);
      }
      return AndroidGraphics.decodeInfo(bos.toByteArray());
   }

   /** Reads the info of an image file; see {@link #decodeInfo(InputStream)}. */
   public static ImageInfo decodeInfo(File file) throws IOException {
      try (InputStream in = new FileInputStream(file)) {
         return decodeInfo(in);
      }
   }
}
