package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * Options of a decode, and the image info the decoder found.
 */
public class ImageDecoderOptions {
   private static final int TMP_STORAGE_SIZE = 64 * 1024;

   @Nullable
   private Scale mScale;
   private boolean mAutoRotate;
   private boolean mPreferQualityOverSpeed;
   @Nullable
   private ImageInfo mOutImageInfo;
   private byte[] mTmpStorage;

   /** Decodes at full size without rotation. */
   public static ImageDecoderOptions simple() {
      return new ImageDecoderOptions();
   }

   /** Decodes upright (by the EXIF orientation) and scaled. */
   public static ImageDecoderOptions rotateAndScale(Scale scale) {
      ImageDecoderOptions o = new ImageDecoderOptions();
      o.setAutoRotate(true);
      o.setScale(scale);
      return o;
   }

   @Nullable
   public Scale getScale() {
      return mScale;
   }

   public void setScale(@Nullable Scale scale) {
      mScale = scale;
   }

   public boolean isAutoRotate() {
      return mAutoRotate;
   }

   public void setAutoRotate(boolean autoRotate) {
      mAutoRotate = autoRotate;
   }

   public boolean isPreferQualityOverSpeed() {
      return mPreferQualityOverSpeed;
   }

   public void setPreferQualityOverSpeed(boolean preferQualityOverSpeed) {
      mPreferQualityOverSpeed = preferQualityOverSpeed;
   }

   /** The info of the decoded image, set by the decoder. */
   @Nullable
   public ImageInfo getOutImageInfo() {
      return mOutImageInfo;
   }

   public void setOutImageInfo(@Nullable ImageInfo info) {
      mOutImageInfo = info;
   }

   /** A scratch buffer for stream copies, made on first use. */
   public byte[] getTmpStorage() {
      if (mTmpStorage == null) {
         mTmpStorage = new byte[TMP_STORAGE_SIZE];
      }
      return mTmpStorage;
   }
}
