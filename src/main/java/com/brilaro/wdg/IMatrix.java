package com.brilaro.wdg;

/**
 * A 3x3 affine transformation of one graphics back end, in the order of android.graphics.Matrix.
 */
public interface IMatrix {
   IGraphics getGraphics();

   void reset();

   void set(IMatrix src);

   boolean isIdentity();

   boolean rectStaysRect();

   void setScale(float sx, float sy);

   void setScale(float sx, float sy, float px, float py);

   void setRotate(float degrees);

   void setRotate(float degrees, float px, float py);

   void preTranslate(float dx, float dy);

   void preScale(float sx, float sy);

   void preRotate(float degrees);

   void postTranslate(float dx, float dy);

   void postScale(float sx, float sy);

   void postScale(float sx, float sy, float px, float py);

   boolean invert(IMatrix inverse);

   boolean mapRect(RectF dst, RectF src);

   boolean mapRect(RectF rect);

   void mapPoints(float[] pts);

   void mapPoints(float[] dst, float[] src);

   void mapVectors(float[] vecs);

   void mapVectors(float[] dst, float[] src);

   float mapRadius(float radius);

   void getValues(float[] values);

   void setValues(float[] values);
}
