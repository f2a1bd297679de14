package com.brilaro.wdg;

/**
 * A paint shader.
 */
public interface IShader extends IDestroyable {
   enum TileMode {
      CLAMP, REPEAT, MIRROR
   }

   void setLocalMatrix(IMatrix matrix);
}
