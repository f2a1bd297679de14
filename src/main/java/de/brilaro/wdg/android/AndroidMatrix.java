package de.brilaro.wdg.android;

import android.graphics.Matrix;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

/**
 * An IMatrix over android.graphics.Matrix.
 */
public class AndroidMatrix implements IMatrix {
   private final IGraphics mGraphics;
   private final Matrix mMatrix;

   protected AndroidMatrix(IGraphics graphics, Matrix matrix) {
      mGraphics = graphics;
      mMatrix = matrix;
   }

   public Matrix getDelegate() {
      return mMatrix;
   }

   static Matrix of(IMatrix m) {
      if (m instanceof AndroidMatrix) {
         return ((AndroidMatrix) m).mMatrix;
      }
      float[] v = new float[9];
      m.getValues(v);
      Matrix r = new Matrix();
      r.setValues(v);
      return r;
   }

   static android.graphics.RectF of(RectF r) {
      return new android.graphics.RectF(r.left, r.top, r.right, r.bottom);
   }

   @Override
   public IGraphics getGraphics() {
      return mGraphics;
   }

   @Override
   public void reset() {
      mMatrix.reset();
   }

   @Override
   public void set(IMatrix src) {
      mMatrix.set(of(src));
   }

   @Override
   public boolean isIdentity() {
      return mMatrix.isIdentity();
   }

   @Override
   public boolean rectStaysRect() {
      return mMatrix.rectStaysRect();
   }

   @Override
   public void setScale(float sx, float sy) {
      mMatrix.setScale(sx, sy);
   }

   @Override
   public void setScale(float sx, float sy, float px, float py) {
      mMatrix.setScale(sx, sy, px, py);
   }

   @Override
   public void setRotate(float degrees) {
      mMatrix.setRotate(degrees);
   }

   @Override
   public void setRotate(float degrees, float px, float py) {
      mMatrix.setRotate(degrees, px, py);
   }

   @Override
   public void preTranslate(float dx, float dy) {
      mMatrix.preTranslate(dx, dy);
   }

   @Override
   public void preScale(float sx, float sy) {
      mMatrix.preScale(sx, sy);
   }

   @Override
   public void preRotate(float degrees) {
      mMatrix.preRotate(degrees);
   }

   @Override
   public void postTranslate(float dx, float dy) {
      mMatrix.postTranslate(dx, dy);
   }

   @Override
   public void postScale(float sx, float sy) {
      mMatrix.postScale(sx, sy);
   }

   @Override
   public void postScale(float sx, float sy, float px, float py) {
      mMatrix.postScale(sx, sy, px, py);
   }

   @Override
   public boolean invert(IMatrix inverse) {
      Matrix inv = new Matrix();
      boolean ok = mMatrix.invert(inv);
      if (ok) {
         float[] v = new float[9];
         inv.getValues(v);
         inverse.setValues(v);
      }
      return ok;
   }

   @Override
   public boolean mapRect(RectF dst, RectF src) {
      android.graphics.RectF r = of(src);
      boolean res = mMatrix.mapRect(r);
      dst.set(r.left, r.top, r.right, r.bottom);
      return res;
   }

   @Override
   public boolean mapRect(RectF rect) {
      return mapRect(rect, rect);
   }

   @Override
   public void mapPoints(float[] pts) {
      mMatrix.mapPoints(pts);
   }

   @Override
   public void mapPoints(float[] dst, float[] src) {
      mMatrix.mapPoints(dst, src);
   }

   @Override
   public void mapVectors(float[] vecs) {
      mMatrix.mapVectors(vecs);
   }

   @Override
   public void mapVectors(float[] dst, float[] src) {
      mMatrix.mapVectors(dst, src);
   }

   @Override
   public float mapRadius(float radius) {
      return mMatrix.mapRadius(radius);
   }

   @Override
   public void getValues(float[] values) {
      mMatrix.getValues(values);
   }

   @Override
   public void setValues(float[] values) {
      mMatrix.setValues(values);
   }

   @Override
   public String toString() {
      return mMatrix.toShortString();
   }
}
