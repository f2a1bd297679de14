package com.brilaro.wdg;

/**
 * Colour conversions of premultiplied 32 bit pixels as Skia stores them (in the platform's byte
 * order, alpha last), read as a little endian int.
 */
public final class SkUtils {
   private SkUtils() {
   }

   /** Turns a premultiplied pixel into an unpremultiplied 0xAARRGGBB colour. */
   public static int SkUnPreMultiply__PMColorToColor(int pmColor) {
      int a = (pmColor >>> 24) & 0xff;
      boolean redFirst = com.brilaro.wdg.internal.Native.isRedFirst();
      int r = redFirst ? pmColor & 0xff : (pmColor >>> 16) & 0xff;
      int g = (pmColor >>> 8) & 0xff;
      int b = redFirst ? (pmColor >>> 16) & 0xff : pmColor & 0xff;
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
