package com.brilaro.wdg;

import java.util.EnumSet;

/**
 * A rule that maps a source size to a target size, and the matrix placing a scaled source inside
 * a target frame by gravities.
 */
public abstract class Scale {

   /** The matrix mapping source pixels into the target and the clip rect it covers there. */
   public static final class MatrixAndRect {
      public final IMatrix matrix;
      public final RectF rect;

      public MatrixAndRect(IMatrix matrix, RectF rect) {
         this.matrix = matrix;
         this.rect = rect;
      }
   }

   private final float mX;
   private final float mY;

   private Scale(float x, float y) {
      mX = x;
      mY = y;
   }

   /** The first parameter: a frame width or a factor, depending on the kind. */
   public float getX() {
      return mX;
   }

   /** The second parameter: a frame height or a factor, depending on the kind. */
   public float getY() {
      return mY;
   }

   /** The factors applied to a source of the given size. */
   protected abstract float[] factors(int width, int height);

   public Dimension apply(Dimension src) {
      float[] f = factors(src.getWidth(), src.getHeight());
      return new Dimension(Math.max(1, Math.round(src.getWidth() * f[0])),
            Math.max(1, Math.round(src.getHeight() * f[1])));
   }

   /**
    * Fills matrix and rect: the matrix scales src by this rule and puts the point of the scaled
    * source named by srcGravity onto the point of the target named by dstGravity; the rect is the
    * part of the target the scaled source covers.
    */
   public void applicationMatrix(IMatrix matrix, RectF rect, Dimension src, EnumSet<Gravity> srcGravity, Dimension dst,
         EnumSet<Gravity> dstGravity) {
      Dimension scaled = apply(src);
      float sx = scaled.getWidth() / (float) src.getWidth();
      float sy = scaled.getHeight() / (float) src.getHeight();
      float dx = fractionX(dstGravity) * dst.getWidth() - fractionX(srcGravity) * scaled.getWidth();
      float dy = fractionY(dstGravity) * dst.getHeight() - fractionY(srcGravity) * scaled.getHeight();
      matrix.setScale(sx, sy);
      matrix.postTranslate(dx, dy);
      rect.set(Math.max(0, dx), Math.max(0, dy), Math.min(dst.getWidth(), dx + scaled.getWidth()),
            Math.min(dst.getHeight(), dy + scaled.getHeight()));
   }

   public MatrixAndRect applicationMatrix(IGraphics graphics, Dimension src, EnumSet<Gravity> srcGravity, Dimension dst,
         EnumSet<Gravity> dstGravity) {
      IMatrix m = graphics.createMatrix();
      RectF r = new RectF();
      applicationMatrix(m, r, src, srcGravity, dst, dstGravity);
      return new MatrixAndRect(m, r);
   }

   private static float fractionX(EnumSet<Gravity> g) {
      if (g.contains(Gravity.CENTER_HORIZONTAL)) {
         return 0.5f;
      }
      return g.contains(Gravity.RIGHT) ? 1f : 0f;
   }

   private static float fractionY(EnumSet<Gravity> g) {
      if (g.contains(Gravity.CENTER_VERTICAL)) {
         return 0.5f;
      }
      return g.contains(Gravity.BOTTOM) ? 1f : 0f;
   }

   /** Keeps the size. */
   public static Scale none() {
      return new Scale(1, 1) {
         @Override
         protected float[] factors(int width, int height) {
            return new float[] { 1f, 1f };
         }

         @Override
         public String toString() {
            return "Scale.none";
         }
      };
   }

   /** Scales proportionally so the result fits into width x height and touches two edges. */
   public static Scale scaleToFitInside(int width, int height) {
      return new Scale(width, height) {
         @Override
         protected float[] factors(int w, int h) {
            float f = Math.min(width / (float) w, height / (float) h);
            return new float[] { f, f };
         }

         @Override
         public String toString() {
            return "Scale.fitInside(" + width + "x" + height + ")";
         }
      };
   }

   /** Scales proportionally to the given height. */
   public static Scale scaleToMatchHeight(int height) {
      return new Scale(0, height) {
         @Override
         protected float[] factors(int w, int h) {
            float f = height / (float) h;
            return new float[] { f, f };
         }

         @Override
         public String toString() {
            return "Scale.matchHeight(" + height + ")";
         }
      };
   }

   /** Scales by the given factors. */
   public static Scale scaleManually(double sx, double sy) {
      return new Scale((float) sx, (float) sy) {
         @Override
         protected float[] factors(int w, int h) {
            return new float[] { (float) sx, (float) sy };
         }

         @Override
         public String toString() {
            return "Scale.manually(" + sx + ", " + sy + ")";
         }
      };
   }

   /** Scales proportionally down so the pixel count is at most size x size; smaller stays. */
   public static Scale maxQuadratic(int size) {
      return new Scale(size, size) {
         @Override
         protected float[] factors(int w, int h) {
            double max = (double) size * size;
            double pixels = (double) w * h;
            float f = pixels > max ? (float) Math.sqrt(max / pixels) : 1f;
            return new float[] { f, f };
         }

         @Override
         public String toString() {
            return "Scale.maxQuadratic(" + size + ")";
         }
      };
   }
}
