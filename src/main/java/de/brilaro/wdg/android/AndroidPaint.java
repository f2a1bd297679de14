package de.brilaro.wdg.android;

import android.graphics.Paint;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IXfermode;

/**
 * An IPaint over android.graphics.Paint.
 */
public class AndroidPaint implements IPaint {
   private final IGraphics mGraphics;
   private final Paint mPaint = new Paint();
   private boolean mDestroyed;

   protected AndroidPaint(IGraphics graphics) {
      mGraphics = graphics;
   }

   public Paint getDelegate() {
      return mPaint;
   }

   static Paint of(IPaint p) {
      return p == null ? null : ((AndroidPaint) p).mPaint;
   }

   @Override
   public IGraphics getGraphics() {
      return mGraphics;
   }

   @Override
   public void reset() {
      mPaint.reset();
   }

   @Override
   public void setColor(int color) {
      mPaint.setColor(color);
   }

   @Override
   public int getColor() {
      return mPaint.getColor();
   }

   @Override
   public void setAlpha(int alpha) {
      mPaint.setAlpha(alpha);
   }

   @Override
   public void setStyle(Style style) {
      mPaint.setStyle(Paint.Style.valueOf(style.name()));
   }

   @Override
   public void setStrokeWidth(float width) {
      mPaint.setStrokeWidth(width);
   }

   @Override
   public void setAntiAlias(boolean aa) {
      mPaint.setAntiAlias(aa);
   }

   @Override
   public void setFilterBitmap(boolean filter) {
      mPaint.setFilterBitmap(filter);
   }

   @Override
   public void setXfermode(IXfermode mode) {
      mPaint.setXfermode(mode == null ? null : ((AndroidXfermode) mode).getDelegate());
   }

   @Override
   public void setShader(IShader shader) {
      mPaint.setShader(shader == null ? null : ((AndroidShader) shader).getDelegate());
   }

   @Override
   public void setTextSize(float size) {
      mPaint.setTextSize(size);
   }

   @Override
   public float getTextSize() {
      return mPaint.getTextSize();
   }

   @Override
   public float measureText(String text) {
      return mPaint.measureText(text);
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
