package com.brilaro.wdg.skia;

import android.graphics.Bitmap;

import com.brilaro.wdg.PixelFormat;

import de.brilaro.wdg.android.AndroidBitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the bitmap of the maker's Skia binding: an Android bitmap of {@link SkiaGraphics}.
 */
public class ImageBitmap extends AndroidBitmap {

   ImageBitmap(SkiaGraphics graphics, Bitmap bitmap, PixelFormat format) {
      super(graphics, bitmap, format);
   }

   /** A new cleared bitmap of SkiaGraphics. */
   public static ImageBitmap createBitmap(int width, int height) {
      return SkiaGraphics.getInstance().createBitmap(width, height);
   }

   /**
    * Converts the pixels in place between the 32 bit layouts (R, G, B, A and B, G, R, A byte
    * order). Returns false for any other pair.
    */
   public boolean convertToPixelFormat(PixelFormat format) {
      PixelFormat from = getPixelFormat();
      if (from == format) {
         return true;
      }
      boolean fromRgba = from == PixelFormat.PM_RGBA_8888 || from == PixelFormat.N32;
      boolean toRgba = format == PixelFormat.PM_RGBA_8888 || format == PixelFormat.N32;
      boolean fromBgra = from == PixelFormat.PM_BGRA_8888;
      boolean toBgra = format == PixelFormat.PM_BGRA_8888;
      if (!((fromRgba && (toRgba || toBgra)) || (fromBgra && toRgba))) {
         return false;
      }
      if (fromRgba != toRgba) {
         ByteBuffer b = lockData();
         try {
            for (int i = 0; i + 3 < b.capacity(); i += 4) {
               byte r = b.get(i);
               b.put(i, b.get(i + 2));
               b.put(i + 2, r);
            }
         } finally {
            unlockData();
         }
      }
      setPixelFormat(format);
      return true;
   }
}
