package com.brilaro.wdg;

/**
 * Draws into a bitmap of one graphics back end, in the manner of android.graphics.Canvas.
 */
public interface ICanvas extends IDestroyable {
   IGraphics getGraphics();

   int getWidth();

   int getHeight();

   int save();

   void restore();

   void translate(float dx, float dy);

   void scale(float sx, float sy);

   void scale(float sx, float sy, float px, float py);

   void rotate(float degrees);

   void rotate(float degrees, float px, float py);

   void concat(IMatrix matrix);

   void setMatrix(IMatrix matrix);

   IMatrix getMatrix();

   boolean clipRect(RectF rect);

   boolean clipRect(float left, float top, float right, float bottom);

   boolean clipRect(float left, float top, float right, float bottom, IRegion.Op op);

   Rect getClipBounds();

   void drawColor(int color);

   void drawColor(int color, IXfermode.Mode mode);

   void drawRect(float left, float top, float right, float bottom, IPaint paint);

   void drawRect(RectF rect, IPaint paint);

   void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint);

   void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, IPaint paint);

   void drawPath(IPath path, IPaint paint);

   void drawText(String text, float x, float y, IPaint paint);

   void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint);

   void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint);

   void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint);

   void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint);
}
