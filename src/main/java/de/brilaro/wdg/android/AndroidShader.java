package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IShader;

/**
 * An IShader over android.graphics.BitmapShader.
 */
public class AndroidShader implements IShader {
   private final BitmapShader mShader;
   private boolean mDestroyed;

   AndroidShader(Bitmap bitmap, TileMode x, TileMode y) {
      mShader = new BitmapShader(bitmap, Shader.TileMode.valueOf(x.name()), Shader.TileMode.valueOf(y.name()));
   }

   public Shader getDelegate() {
      return mShader;
   }

   @Override
   public void setLocalMatrix(IMatrix matrix) {
      mShader.setLocalMatrix(AndroidMatrix.of(matrix));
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
