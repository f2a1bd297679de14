package com.brilaro.wdg;

/**
 * The EXIF orientation: where row 0 and column 0 of the stored pixels lie in the shown image.
 */
public enum ImageOrientation {
   TopLeftSide(1, 0, false),
   TopRightSide(2, 0, true),
   BottomRightSide(3, 180, false),
   BottomLeftSide(4, 180, true),
   LeftSideTop(5, 90, true),
   RightSideTop(6, 90, false),
   RightSideBottom(7, 270, true),
   LeftSideBottom(8, 270, false);

   private final int mExifValue;
   private final int mDegrees;
   private final boolean mMirrored;

   ImageOrientation(int exifValue, int degrees, boolean mirrored) {
      mExifValue = exifValue;
      mDegrees = degrees;
      mMirrored = mirrored;
   }

   public int getExifValue() {
      return mExifValue;
   }

   /** The clockwise rotation that shows the stored pixels upright (after mirroring). */
   public int getDegrees() {
      return mDegrees;
   }

   /** Whether the stored pixels are mirrored horizontally before the rotation. */
   public boolean isMirrored() {
      return mMirrored;
   }

   /** Whether width and height swap when shown. */
   public boolean isSwappingSides() {
      return mDegrees == 90 || mDegrees == 270;
   }

   /** The orientation of an EXIF value; unknown values give TopLeftSide. */
   public static ImageOrientation fromExif(int value) {
      for (ImageOrientation o : values()) {
         if (o.mExifValue == value) {
            return o;
         }
      }
      return TopLeftSide;
   }
}
