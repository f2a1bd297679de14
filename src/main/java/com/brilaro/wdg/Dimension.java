package com.brilaro.wdg;

/**
 * An immutable pixel size.
 */
public final class Dimension {
   private final int mWidth;
   private final int mHeight;

   public Dimension(int width, int height) {
      mWidth = width;
      mHeight = height;
   }

   public int getWidth() {
      return mWidth;
   }

   public int getHeight() {
      return mHeight;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Dimension)) {
         return false;
      }
      Dimension d = (Dimension) o;
      return d.mWidth == mWidth && d.mHeight == mHeight;
   }

   @Override
   public int hashCode() {
      return 31 * mWidth + mHeight;
   }

   @Override
   public String toString() {
      return mWidth + "x" + mHeight;
   }
}
