package com.brilaro.wdg;

/**
 * Colour conversions of premultiplied 32 bit pixels as Skia stores them (bytes R, G, B, A; read
 * as a little endian int that is 0xAABBGGRR).
 */
public final class SkUtils {
   private SkUtils() {
   }

   /** Turns a premultiplied pixel into an unpremultiplied 0xAARRGGBB colour. */
   public static int SkUnPreMultiply__PMColorToColor(int pmColor) {
      int a = (pmColor >>> 24) & 0xff;
      int r = pmColor & 0xff;
      int g = (pmColor >>> 8) & 0xff;
      int b = (pmColor >>> 16) & 0xff;
      if (a == 0) {
         return 0;
      }
      if (a != 255) {
         r = Math.min(255, (r * 255 + a / 2) / a);
         g = Math.min(255, (g * 255 + a / 2) / a);
         b = Math.min(255, (b * 255 + a / 2) / a);
      }
      return (a << 24) | (r << 16) | (g << 8) | b;
   }
}
