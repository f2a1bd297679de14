package com.brilaro.wdg.skia;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import java.io.File;

/**
 * Stand-in for the image encoder of the maker's Skia binding: encodes through
 * android.graphics.Bitmap.compress.
 */
public final class ImageEncoder {
   private ImageEncoder() {
   }

   public static void encodeFile(IBitmap bitmap, File file, ImageFormat format, int quality) {
      SkiaGraphics.getInstance().encodeFile(bitmap, file, IGraphics.IImageFormat.valueOf(format.name()), quality);
   }
}
