package com.brilaro.wdg;

/**
 * The size, orientation, length and frame rate of a video.
 */
public class VideoInfo {
   private final Dimension mUnrotatedSize;
   private final int mRotation;
   private final Scalar<Scalar.UnitTime> mLength;
   private final float mFramesPerSecond;

   public VideoInfo(Dimension unrotatedSize, int rotation, Scalar<Scalar.UnitTime> length, float framesPerSecond) {
      mUnrotatedSize = unrotatedSize;
      mRotation = rotation;
      mLength = length;
      mFramesPerSecond = framesPerSecond;
   }

   public Dimension getUnrotatedSize() {
      return mUnrotatedSize;
   }

   public Dimension getRotatedSize() {
      return mRotation == 90 || mRotation == 270 ? new Dimension(mUnrotatedSize.getHeight(), mUnrotatedSize.getWidth())
            : mUnrotatedSize;
   }

   /** Clockwise degrees to show the frames upright. */
   public int getRotation() {
      return mRotation;
   }

   public Scalar<Scalar.UnitTime> getLength() {
      return mLength;
   }

   public float getFramesPerSecond() {
      return mFramesPerSecond;
   }

   @Override
   public String toString() {
      return "VideoInfo[" + mUnrotatedSize + ", " + mRotation + "°, " + mLength + ", " + mFramesPerSecond + " fps]";
   }
}
