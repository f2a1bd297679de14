package com.brilaro.wdg.internal;

import com.brilaro.wdg.MemoryManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the face detector of the maker's native library. It reads the model data (a
 * masked face template with threshold, scan step and scale factor; see the RFF*.bmd resources)
 * and finds faces in 8 bit gray pixels by normalised cross correlation of the template over a
 * scale pyramid, keeping the best non-overlapping matches.
 */
public final class NativeFaceDetector {
   private static final Map<Long, Object> sHandles = new HashMap<>();
   private static final AtomicLong sNext = new AtomicLong();

   private NativeFaceDetector() {
   }

   private static final class Model {
      int tw;
      int th;
      float threshold;
      int step;
      float scaleFactor;
      float[] centered; // template minus its masked mean, 0 outside the mask
      boolean[] mask;
      int count;
      double norm;
      int maxFaces;
   }

   private static final class Results {
      final List<float[]> faces = new ArrayList<>();
   }

   private static synchronized long put(Object o) {
      long h = sNext.incrementAndGet();
      sHandles.put(h, o);
      return h;
   }

   private static synchronized Object get(long h) {
      return sHandles.get(h);
   }

   private static synchronized void remove(long h) {
      sHandles.remove(h);
   }

   public static long createSDK(int width, int height) {
      return put(new int[] { width, height });
   }

   public static long createDCR(long sdk) {
      return put(new Results());
   }

   public static long createFD(int width, int height, int maxFaces, long bmdAddress, int bmdLength, long sdk) {
      ByteBuffer b = MemoryManager.resolve(bmdAddress).duplicate();
      b.order(java.nio.ByteOrder.BIG_ENDIAN);
      b.clear();
      if (b.get() != 'R' || b.get() != 'F' || b.get() != 'F' || b.get() != '1') {
         throw new IllegalArgumentException("not a face detector model");
      }
      Model m = new Model();
      m.tw = b.getInt();
      m.th = b.getInt();
      m.threshold = b.getFloat();
      m.step = b.getInt();
      m.scaleFactor = b.getFloat();
      m.maxFaces = maxFaces;
      int n = m.tw * m.th;
      float[] t = new float[n];
      m.mask = new boolean[n];
      for (int i = 0; i < n; i++) {
         t[i] = b.get() & 0xff;
      }
      double sum = 0;
      for (int i = 0; i < n; i++) {
         m.mask[i] = b.get() != 0;
         if (m.mask[i]) {
            sum += t[i];
            m.count++;
         }
      }
      float mean = (float) (sum / m.count);
      m.centered = new float[n];
      double sq = 0;
      for (int i = 0; i < n; i++) {
         if (m.mask[i]) {
            m.centered[i] = t[i] - mean;
            sq += m.centered[i] * m.centered[i];
         }
      }
      m.norm = Math.sqrt(sq);
      return put(m);
   }

   public static int detect(long buffer, long sdk, long drc, long fd, int width, int height) {
      ByteBuffer px = MemoryManager.resolve(buffer);
      Model m = (Model) get(fd);
      Results res = (Results) get(drc);
      res.faces.clear();
      List<float[]> cands = new ArrayList<>();
      float[] win = new float[m.tw * m.th];
      for (float size = m.tw; size <= Math.min(width, height); size *= m.scaleFactor) {
         float cell = size / m.tw;
         int sizeH = Math.round(cell * m.th);
         int step = Math.max(1, Math.round(m.step * cell));
         for (int y = 0; y + sizeH <= height; y += step) {
            for (int x = 0; x + Math.round(size) <= width; x += step) {
               double sum = 0;
               for (int ty = 0; ty < m.th; ty++) {
                  int sy = y + (int) ((ty + 0.5f) * cell);
                  for (int tx = 0; tx < m.tw; tx++) {
                     int i = ty * m.tw + tx;
                     if (!m.mask[i]) {
                        continue;
                     }
                     int sx = x + (int) ((tx + 0.5f) * cell);
                     win[i] = px.get(sy * width + sx) & 0xff;
                     sum += win[i];
                  }
               }
               double mean = sum / m.count;
               double dot = 0;
               double sq = 0;
               for (int i = 0; i < win.length; i++) {
                  if (m.mask[i]) {
                     double v = win[i] - mean;
                     dot += v * m.centered[i];
                     sq += v * v;
                  }
               }
               if (sq <= 0) {
                  continue;
               }
               float score = (float) (dot / (Math.sqrt(sq) * m.norm));
               if (score >= m.threshold) {
                  cands.add(new float[] { score, 1, x, y, x + Math.round(size), y + sizeH });
               }
            }
         }
      }
      cands.sort((a, b) -> Float.compare(b[0], a[0]));
      for (float[] c : cands) {
         if (res.faces.size() >= m.maxFaces) {
            break;
         }
         boolean overlaps = false;
         for (float[] f : res.faces) {
            float ix = Math.min(c[4], f[4]) - Math.max(c[2], f[2]);
            float iy = Math.min(c[5], f[5]) - Math.max(c[3], f[3]);
            if (ix > 0 && iy > 0) {
               overlaps = true;
               break;
            }
         }
         if (!overlaps) {
            res.faces.add(c);
         }
      }
      return res.faces.size();
   }

   public static int detectedFacesCount(long drc) {
      return ((Results) get(drc)).faces.size();
   }

   public static int getDetectedFacesParams(long drc, long fd, float[] result) {
      List<float[]> faces = ((Results) get(drc)).faces;
      int n = Math.min(faces.size(), result.length / 6);
      for (int i = 0; i < n; i++) {
         System.arraycopy(faces.get(i), 0, result, i * 6, 6);
      }
      return n;
   }

   public static void destroySDK(long sdk) {
      remove(sdk);
   }

   public static void destroyDCR(long drc) {
      remove(drc);
   }

   public static void destroyFD(long fd) {
      remove(fd);
   }
}
