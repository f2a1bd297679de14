package com.brilaro.wdg;

import java.util.Arrays;

/**
 * A part of an image: a width x height rectangle and the matrix mapping original image
 * coordinates into the part's coordinates. Width or height 0 means no part (the whole image).
 */
public final class SubBitmapIntrinsics {
   public static final SubBitmapIntrinsics EMPTY = new SubBitmapIntrinsics(0, 0, null);

   private final float mWidth;
   private final float mHeight;
   private final float[] mMatrix;

   /** @param matrix the nine values of the matrix (row major), null for identity */
   public SubBitmapIntrinsics(float width, float height, float[] matrix) {
      mWidth = width;
      mHeight = height;
      mMatrix = matrix == null ? new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 } : matrix.clone();
   }

   public boolean isEmpty() {
      return mWidth <= 0 || mHeight <= 0;
   }

   public float getWidth() {
      return mWidth;
   }

   public float getHeight() {
      return mHeight;
   }

   /** A new matrix of the graphics mapping original coordinates into the part. */
   public IMatrix getMatrix(IGraphics graphics) {
      IMatrix m = graphics.createMatrix();
      m.setValues(mMatrix);
      return m;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof SubBitmapIntrinsics)) {
         return false;
      }
      SubBitmapIntrinsics s = (SubBitmapIntrinsics) o;
      return s.mWidth == mWidth && s.mHeight == mHeight && Arrays.equals(s.mMatrix, mMatrix);
   }

   @Override
   public int hashCode() {
      return Float.hashCode(mWidth) * 31 + Float.hashCode(mHeight) * 17 + Arrays.hashCode(mMatrix);
   }
}
