package com.athentech.imaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the Perfectly Clear SDK (proprietary native image correction, not on any
 * registry). It offers the two calls the app makes: an analysis of a (small) copy of the image
 * and the correction of the full image using that analysis. The correction here is a plain one:
 * automatic exposure towards a mid luminance, gray world tint removal, vibrancy, an S curve
 * contrast and an optional 3x3 sharpening. Pixels are 32 bit, R G B A (premultiplied).
 */
public final class PerfectlyClearPro {
   /** Ints in the analysis: mean R, G, B, mean luma (all x 1000) and the pixel count. */
   private static final int ANALYSIS_INTS = 5;

   private PerfectlyClearPro() {
   }

   /**
    * Analyses the image and returns the analysis as a direct buffer.
    */
   public static ByteBuffer CalcImageParamDirectBuffer(int width, int height, int bytesPerPixel, int stride,
         int pixelFormat, ByteBuffer pixels) {
      long r = 0;
      long g = 0;
      long b = 0;
      long n = 0;
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int i = y * stride + x * bytesPerPixel;
            int a = pixels.get(i + 3) & 0xff;
            if (a == 0) {
               continue;
            }
            r += (pixels.get(i) & 0xff) * 255 / a;
            g += (pixels.get(i + 1) & 0xff) * 255 / a;
            b += (pixels.get(i + 2) & 0xff) * 255 / a;
            n++;
         }
      }
      ByteBuffer out = ByteBuffer.allocateDirect(ANALYSIS_INTS * 4).order(ByteOrder.BIG_ENDIAN);
      long d = Math.max(1, n);
      long mr = r * 1000 / d;
      long mg = g * 1000 / d;
      long mb = b * 1000 / d;
      out.putInt((int) mr).putInt((int) mg).putInt((int) mb).putInt((int) ((299 * mr + 587 * mg + 114 * mb) / 1000))
            .putInt((int) n);
      out.clear();
      return out;
   }

   /**
    * Corrects the image in place. With autoExposure the exposure found (in tenths of EV, signed)
    * is written into the first byte of exposureOut, otherwise the byte gives the exposure to use.
    *
    * @return 0 on success, 2 for an analysis of another layout
    */
   public static int ApplyImageParamDirectBufferMT(int width, int height, int bytesPerPixel, int stride, int pixelFormat,
         ByteBuffer pixels, ByteBuffer analysis, float ratio, int isTint, int tintType, float tint, int isVibrancy,
         int vibrancy, int autoExposure, int aggressiveMode, int maxAutoExposureEv, ByteBuffer exposureOut, int isContrast,
         float contrast, int contrastType, int blackEnhance, int biasMode, float biasScale, int isSharpen, float sharpen,
         int isSkinTone, int skinToneType, float skinTone, int isDCF, int dcf, int lightEnhance) {
      if (analysis.capacity() < ANALYSIS_INTS * 4 || bytesPerPixel != 4) {
         return 2;
      }
      ByteBuffer an = analysis.duplicate().order(ByteOrder.BIG_ENDIAN);
      an.clear();
      float mr = an.getInt() / 1000f;
      float mg = an.getInt() / 1000f;
      float mb = an.getInt() / 1000f;
      float ml = an.getInt() / 1000f;

      float ev;
      if (autoExposure != 0) {
         float target = aggressiveMode != 0 ? 128f : 118f;
         ev = ml <= 1 ? maxAutoExposureEv : (float) (Math.log(target / ml) / Math.log(2));
         ev = Math.max(-maxAutoExposureEv, Math.min(maxAutoExposureEv, ev));
         exposureOut.put(0, (byte) Math.round(ev * 10));
      } else {
         ev = exposureOut.get(0) / 10f;
      }
      float gain = (float) Math.pow(2, ev);

      float[] wb = { 1, 1, 1 };
      if (isTint != 0 && mr > 0 && mg > 0 && mb > 0) {
         float gray = (mr + mg + mb) / 3f;
         float k = Math.max(0, Math.min(1, tint)) * (tintType != 0 ? 1f : 0.6f);
         wb[0] = 1 + (gray / mr - 1) * k;
         wb[1] = 1 + (gray / mg - 1) * k;
         wb[2] = 1 + (gray / mb - 1) * k;
      }
      float vib = isVibrancy != 0 ? vibrancy / 100f : 0f;
      float con = isContrast != 0 ? contrast : 0f;

      float[] c = new float[3];
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int i = y * stride + x * 4;
            int a = pixels.get(i + 3) & 0xff;
            if (a == 0) {
               continue;
            }
            for (int k = 0; k < 3; k++) {
               c[k] = ((pixels.get(i + k) & 0xff) * 255f / a) * gain * wb[k] / 255f;
            }
            if (vib != 0) {
               float l = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
               float sat = Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
               float f = 1 + vib * (1 - Math.min(1, sat));
               for (int k = 0; k < 3; k++) {
                  c[k] = l + (c[k] - l) * f;
               }
            }
            for (int k = 0; k < 3; k++) {
               float v = Math.max(0, Math.min(1, c[k]));
               if (con != 0) {
                  float s = v * v * (3 - 2 * v);
                  v = v + (s - v) * con;
               }
               pixels.put(i + k, (byte) Math.round(v * a));
            }
         }
      }
      if (isSharpen != 0 && sharpen > 0) {
         sharpen(pixels, width, height, stride, sharpen);
      }
      return 0;
   }

   private static void sharpen(ByteBuffer px, int width, int height, int stride, float amount) {
      byte[] src = new byte[stride * height];
      ByteBuffer d = px.duplicate();
      d.clear();
      d.get(src, 0, Math.min(src.length, d.remaining()));
      for (int y = 1; y < height - 1; y++) {
         for (int x = 1; x < width - 1; x++) {
            int i = y * stride + x * 4;
            int a = src[i + 3] & 0xff;
            for (int k = 0; k < 3; k++) {
               int center = src[i + k] & 0xff;
               int sum = (src[i - 4 + k] & 0xff) + (src[i + 4 + k] & 0xff) + (src[i - stride + k] & 0xff)
                     + (src[i + stride + k] & 0xff);
               float v = center + amount * (center - sum / 4f);
               px.put(i + k, (byte) Math.max(0, Math.min(a, Math.round(v))));
            }
         }
      }
   }
}
