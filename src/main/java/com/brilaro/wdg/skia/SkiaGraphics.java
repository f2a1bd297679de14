package com.brilaro.wdg.skia;

import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

/**
 * Stand-in for the maker's native Skia binding (a renderer no registry serves). It hands the work
 * on to android.graphics, which is Skia itself on Android and under Robolectric's native
 * graphics. It is a graphics of its own: its bitmaps are {@link ImageBitmap}s.
 */
public class SkiaGraphics extends AndroidGraphics {
   private static final SkiaGraphics sInstance = new SkiaGraphics();

   protected SkiaGraphics() {
   }

   public static SkiaGraphics getInstance() {
      return sInstance;
   }

   @Override
   protected AndroidBitmap newBitmap(Bitmap bitmap, PixelFormat format) {
      return new ImageBitmap(this, bitmap, format);
   }

   @Override
   public ImageBitmap createBitmap(int width, int height) {
      return (ImageBitmap) super.createBitmap(width, height);
   }

   @Override
   public ImageBitmap createBitmap(int width, int height, PixelFormat format) {
      return (ImageBitmap) super.createBitmap(width, height, format);
   }

   @Override
   public Canvas createCanvas(IBitmap bitmap) {
      return new Canvas(this, new android.graphics.Canvas(((AndroidBitmap) bitmap).unwrap()));
   }

   @Override
   public Paint createPaint() {
      return new Paint(this);
   }

   @Override
   public Matrix createMatrix() {
      return new Matrix();
   }
}
