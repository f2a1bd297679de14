package de.brilaro.wdg.android;

import android.graphics.Path;

import com.brilaro.wdg.IPath;

/**
 * An IPath over android.graphics.Path.
 */
public class AndroidPath implements IPath {
   private final Path mPath = new Path();
   private boolean mDestroyed;

   public Path getDelegate() {
      return mPath;
   }

   @Override
   public void reset() {
      mPath.reset();
   }

   @Override
   public void moveTo(float x, float y) {
      mPath.moveTo(x, y);
   }

   @Override
   public void lineTo(float x, float y) {
      mPath.lineTo(x, y);
   }

   @Override
   public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
      mPath.cubicTo(x1, y1, x2, y2, x3, y3);
   }

   @Override
   public void close() {
      mPath.close();
   }

   @Override
   public void destroy() {
      mDestroyed = true;
   }

   @Override
   public boolean isDestroyed() {
      return mDestroyed;
   }
}
