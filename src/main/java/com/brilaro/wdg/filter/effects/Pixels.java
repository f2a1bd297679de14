package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;

import java.nio.ByteBuffer;

/**
 * Per pixel colour work on premultiplied 32 bit bitmaps: each pixel is handed unpremultiplied
 * (r, g, b in 0..255 with its position) and premultiplied again after.
 */
final class Pixels {
   interface Op {
      /** Changes rgb in place; x, y is the pixel position. */
      void apply(float[] rgb, int x, int y);
   }

   private Pixels() {
   }

   static void forEach(IBitmap bitmap, Op op) {
      boolean bgra = bitmap.getPixelFormat() == PixelFormat.PM_BGRA_8888;
      int ri = bgra ? 2 : 0;
      int bi = bgra ? 0 : 2;
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      float[] rgb = new float[3];
      ByteBuffer b = bitmap.lockData();
      try {
         for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
               int i = (y * w + x) * 4;
               int a = b.get(i + 3) & 0xff;
               if (a == 0) {
                  continue;
               }
               float f = 255f / a;
               rgb[0] = (b.get(i + ri) & 0xff) * f;
               rgb[1] = (b.get(i + 1) & 0xff) * f;
               rgb[2] = (b.get(i + bi) & 0xff) * f;
               op.apply(rgb, x, y);
               float p = a / 255f;
               b.put(i + ri, clamp(rgb[0] * p, a));
               b.put(i + 1, clamp(rgb[1] * p, a));
               b.put(i + bi, clamp(rgb[2] * p, a));
            }
         }
      } finally {
         bitmap.unlockData();
      }
   }

   private static byte clamp(float v, int max) {
      int i = Math.round(v);
      return (byte) (i < 0 ? 0 : Math.min(i, max));
   }

   static float luma(float[] rgb) {
      return 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
   }

   static void saturate(float[] rgb, float factor) {
      float l = luma(rgb);
      for (int c = 0; c < 3; c++) {
         rgb[c] = l + (rgb[c] - l) * factor;
      }
   }
}
