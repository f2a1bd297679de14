package com.brilaro.wdg;

/**
 * A quadrilateral given by its four corners (e.g. a rotated rectangle): points holds x0, y0, x1,
 * y1, x2, y2, x3, y3 in order around the shape.
 */
public class RectPointsF {
   public final float[] points = new float[8];

   public void set(float[] corners) {
      System.arraycopy(corners, 0, points, 0, 8);
   }

   /** Whether the shape and the rect overlap with a positive area (separating axis test). */
   public boolean intersects(RectF r) {
      float[] rect = { r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom };
      return !separated(points, rect) && !separated(rect, points);
   }

   private static boolean separated(float[] a, float[] b) {
      for (int i = 0; i < 4; i++) {
         float x1 = a[i * 2];
         float y1 = a[i * 2 + 1];
         float x2 = a[((i + 1) % 4) * 2];
         float y2 = a[((i + 1) % 4) * 2 + 1];
         float nx = y2 - y1;
         float ny = x1 - x2;
         if (nx == 0 && ny == 0) {
            continue;
         }
         float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE, minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
         for (int k = 0; k < 4; k++) {
            float pa = a[k * 2] * nx + a[k * 2 + 1] * ny;
            float pb = b[k * 2] * nx + b[k * 2 + 1] * ny;
            minA = Math.min(minA, pa);
            maxA = Math.max(maxA, pa);
            minB = Math.min(minB, pb);
            maxB = Math.max(maxB, pb);
         }
         if (maxA <= minB || maxB <= minA) {
            return true;
         }
      }
      return false;
   }
}
