package de.brilaro.wdg.android;

import android.graphics.Canvas;
import android.graphics.Region;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * An ICanvas over android.graphics.Canvas. Bitmaps of other graphics are drawn through an
 * Android copy.
 */
public class AndroidCanvas implements ICanvas {
   private final AndroidGraphics mGraphics;
   private final Canvas mCanvas;
   private boolean mDestroyed;

   protected AndroidCanvas(AndroidGraphics graphics, Canvas canvas) {
      mGraphics = graphics;
      mCanvas = canvas;
   }

   /** The Android canvas this draws into. */
   public Canvas getDelegate() {
      return mCanvas;
   }

   private android.graphics.Bitmap bitmapOf(IBitmap bmp) {
      if (bmp instanceof AndroidBitmap) {
         return ((AndroidBitmap) bmp).unwrap();
      }
      return AndroidBitmap.createAndroidBitmap(bmp).unwrap();
   }

   @Override
   public IGraphics getGraphics() {
      return mGraphics;
   }

   @Override
   public int getWidth() {
      return mCanvas.getWidth();
   }

   @Override
   public int getHeight() {
      return mCanvas.getHeight();
   }

   @Override
   public int save() {
      return mCanvas.save();
   }

   @Override
   public void restore() {
      mCanvas.restore();
   }

   @Override
   public void translate(float dx, float dy) {
      mCanvas.translate(dx, dy);
   }

   @Override
   public void scale(float sx, float sy) {
      mCanvas.scale(sx, sy);
   }

   @Override
   public void scale(float sx, float sy, float px, float py) {
      mCanvas.scale(sx, sy, px, py);
   }

   @Override
   public void rotate(float degrees) {
      mCanvas.rotate(degrees);
   }

   @Override
   public void rotate(float degrees, float px, float py) {
      mCanvas.rotate(degrees, px, py);
   }

   @Override
   public void concat(IMatrix matrix) {
      mCanvas.concat(AndroidMatrix.of(matrix));
   }

   @Override
   public void setMatrix(IMatrix matrix) {
      mCanvas.setMatrix(matrix == null ? null : AndroidMatrix.of(matrix));
   }

   @Override
   public IMatrix getMatrix() {
      return new AndroidMatrix(mGraphics, mCanvas.getMatrix());
   }

   @Override
   public boolean clipRect(RectF rect) {
      return mCanvas.clipRect(AndroidMatrix.of(rect));
   }

   @Override
   public boolean clipRect(float left, float top, float right, float bottom) {
      return mCanvas.clipRect(left, top, right, bottom);
   }

   @Override
   @SuppressWarnings("deprecation")
   public boolean clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
      return mCanvas.clipRect(left, top, right, bottom, Region.Op.valueOf(op.name()));
   }

   @Override
   public Rect getClipBounds() {
      android.graphics.Rect r = mCanvas.getClipBounds();
      return new Rect(r.left, r.top, r.right, r.bottom);
   }

   @Override
   public void drawColor(int color) {
      mCanvas.drawColor(color);
   }

   @Override
   public void drawColor(int color, IXfermode.Mode mode) {
      mCanvas.drawColor(color, AndroidXfermode.porterDuff(mode));
   }

   @Override
   public void drawRect(float left, float top, float right, float bottom, IPaint paint) {
      mCanvas.drawRect(left, top, right, bottom, AndroidPaint.of(paint));
   }

   @Override
   public void drawRect(RectF rect, IPaint paint) {
      mCanvas.drawRect(AndroidMatrix.of(rect), AndroidPaint.of(paint));
   }

   @Override
   public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint) {
      mCanvas.drawLine(startX, startY, stopX, stopY, AndroidPaint.of(paint));
   }

   @Override
   public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint) {
      mCanvas.drawArc(AndroidMatrix.of(oval), startAngle, sweepAngle, useCenter, AndroidPaint.of(paint));
   }

   @Override
   public void drawPath(IPath path, IPaint paint) {
      mCanvas.drawPath(((AndroidPath) path).getDelegate(), AndroidPaint.of(paint));
   }

   @Override
   public void drawText(String text, float x, float y, IPaint paint) {
      mCanvas.drawText(text, x, y, AndroidPaint.of(paint));
   }

   @Override
   public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint) {
      mCanvas.drawBitmap(bitmapOf(bitmap), left, top, AndroidPaint.of(paint));
   }

   @Override
   public void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint) {
      android.graphics.Rect s = src == null ? null : new android.graphics.Rect(src.left, src.top, src.right, src.bottom);
      mCanvas.drawBitmap(bitmapOf(bitmap), s, AndroidMatrix.of(dst), AndroidPaint.of(paint));
   }

   @Override
   public void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint) {
      drawBitmap(bitmap, src, new RectF(dst), paint);
   }

   @Override
   public void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint) {
      mCanvas.drawBitmap(bitmapOf(bitmap), AndroidMatrix.of(matrix), AndroidPaint.of(paint));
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
