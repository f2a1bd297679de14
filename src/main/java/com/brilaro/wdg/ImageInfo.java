package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * The size and orientation of an encoded image, known without decoding its pixels.
 */
public class ImageInfo {
   private final Dimension mUnrotatedSize;
   private final ImageOrientation mOrientation;
   @Nullable
   private final MetaTags.IExifRead mExif;

   public ImageInfo(Dimension size) {
      this(size, ImageOrientation.TopLeftSide, null);
   }

   public ImageInfo(Dimension unrotatedSize, ImageOrientation orientation, @Nullable MetaTags.IExifRead exif) {
      mUnrotatedSize = unrotatedSize;
      mOrientation = orientation;
      mExif = exif;
   }

   /** The size of the stored pixels. */
   public Dimension getUnrotatedSize() {
      return mUnrotatedSize;
   }

   /** The size as shown, after the orientation is applied. */
   public Dimension getRotatedSize() {
      if (mOrientation.isSwappingSides()) {
         return new Dimension(mUnrotatedSize.getHeight(), mUnrotatedSize.getWidth());
      }
      return mUnrotatedSize;
   }

   /** The size as shown (as {@link #getRotatedSize()}). */
   public Dimension getSize() {
      return getRotatedSize();
   }

   public ImageOrientation getOrientation() {
      return mOrientation;
   }

   @Nullable
   public MetaTags.IExifRead getExif() {
      return mExif;
   }

   @Override
   public String toString() {
      return "ImageInfo[" + mUnrotatedSize + ", " + mOrientation + "]";
   }
}
