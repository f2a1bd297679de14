package com.brilaro.wdg.internal;

import com.brilaro.wdg.MemoryManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the maker's native library (pixel helpers behind UtilBitmap and the face
 * detector of FaceDetector). No registry serves that library, so its routines are written here
 * in Java. Addresses are {@link MemoryManager} handles. Pixels of 32 bit formats are taken in
 * the platform's byte order ({@link #isRedFirst()}), alpha last.
 */
public final class Native {
   private static final AtomicBoolean sLoaded = new AtomicBoolean();

   private Native() {
   }

   private static volatile Boolean sRedFirst;

   /**
    * Whether the platform's 32 bit pixels store red in the first byte (R, G, B, A as on Android
    * devices) rather than blue (B, G, R, A as Skia on desktop hosts).
    */
   public static boolean isRedFirst() {
      Boolean r = sRedFirst;
      if (r == null) {
         try {
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFF0000);
            ByteBuffer bb = ByteBuffer.allocate(4);
            b.copyPixelsToBuffer(bb);
            r = (bb.get(0) & 0xff) == 0xff;
         } catch (LinkageError | RuntimeException e) {
            r = Boolean.TRUE;
         }
         sRedFirst = r;
      }
      return r;
   }

   /** Loads the library once; the Java stand-in has nothing to load. */
   public static void ensure() {
      sLoaded.set(true);
   }

   private static ByteBuffer at(long address) {
      ByteBuffer b = MemoryManager.resolve(address);
      if (b == null) {
         throw new IllegalArgumentException("unknown address " + address);
      }
      return b;
   }

   /** Averages of R, G, B and A over the rect [left, right) x [top, bottom). */
   public static void getAveragePixelValues(ByteBuffer rgba, int width, int height, int left, int top, int right, int bottom,
         int[] averages) {
      left = Math.max(0, left);
      top = Math.max(0, top);
      right = Math.min(width, right);
      bottom = Math.min(height, bottom);
      long[] sum = new long[4];
      long n = 0;
      int swap = isRedFirst() ? 0 : 2;
      for (int y = top; y < bottom; y++) {
         int row = y * width * 4;
         for (int x = left; x < right; x++) {
            int i = row + x * 4;
            for (int c = 0; c < 4; c++) {
               sum[c] += rgba.get(i + c) & 0xff;
            }
            n++;
         }
      }
      for (int c = 0; c < 4; c++) {
         int from = c == 3 || c == 1 ? c : Math.abs(c - swap);
         averages[c] = n == 0 ? 0 : (int) (sum[from] / n);
      }
   }

   /**
    * Copies the source rect (edges sl, st, sr, sb) to dx, dy in the destination, clipped to both
    * bitmaps.
    */
   public static void blit8888(ByteBuffer src, ByteBuffer dst, int widthSrc, int heightSrc, int widthDst, int heightDst,
         int dx, int dy, int sl, int st, int sr, int sb) {
      sl = Math.max(0, sl);
      st = Math.max(0, st);
      sr = Math.min(widthSrc, sr);
      sb = Math.min(heightSrc, sb);
      for (int sy = st; sy < sb; sy++) {
         int ty = dy + sy - st;
         if (ty < 0 || ty >= heightDst) {
            continue;
         }
         for (int sx = sl; sx < sr; sx++) {
            int tx = dx + sx - sl;
            if (tx < 0 || tx >= widthDst) {
               continue;
            }
            dst.putInt((ty * widthDst + tx) * 4, src.getInt((sy * widthSrc + sx) * 4));
         }
      }
   }

   /** Whether any of the count pixels has an alpha below 255. */
   public static boolean containsTransparentPixelPRE8888(long address, long count) {
      ByteBuffer b = at(address);
      for (long i = 0; i < count; i++) {
         if ((b.get((int) (i * 4 + 3)) & 0xff) != 0xff) {
            return true;
         }
      }
      return false;
   }

   /** Gray bytes to opaque R, G, B, A pixels. */
   public static void convertGrayscaleTo8888(int width, int height, long src, long dst) {
      ByteBuffer s = at(src);
      ByteBuffer d = at(dst);
      int n = width * height;
      for (int i = 0; i < n; i++) {
         byte g = s.get(i);
         d.put(i * 4, g);
         d.put(i * 4 + 1, g);
         d.put(i * 4 + 2, g);
         d.put(i * 4 + 3, (byte) 0xff);
      }
   }

   /** R, G, B, A pixels to their luma (ITU-R BT.601) as gray bytes. */
   public static void convert8888ToGrayscale(int width, int height, long src, long dst) {
      ByteBuffer s = at(src);
      ByteBuffer d = at(dst);
      int n = width * height;
      int ri = isRedFirst() ? 0 : 2;
      for (int i = 0; i < n; i++) {
         int r = s.get(i * 4 + ri) & 0xff;
         int g = s.get(i * 4 + 1) & 0xff;
         int b = s.get(i * 4 + 2 - ri) & 0xff;
         d.put(i, (byte) ((299 * r + 587 * g + 114 * b + 500) / 1000));
      }
   }

   /** The alpha bytes of len pixels. */
   public static void extractAlpha(ByteBuffer src, ByteBuffer dst, long len) {
      for (int i = 0; i < len; i++) {
         dst.put(i, src.get(i * 4 + 3));
      }
   }
}
