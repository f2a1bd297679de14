package com.brilaro.wdg;

/**
 * Colour, style and transfer settings for drawing.
 */
public interface IPaint extends IDestroyable {
   enum Style {
      FILL, STROKE, FILL_AND_STROKE
   }

   enum Align {
      LEFT, CENTER, RIGHT
   }

   IGraphics getGraphics();

   void reset();

   void setColor(int color);

   int getColor();

   void setAlpha(int alpha);

   void setStyle(Style style);

   void setStrokeWidth(float width);

   void setAntiAlias(boolean aa);

   void setFilterBitmap(boolean filter);

   void setXfermode(IXfermode mode);

   void setShader(IShader shader);

   void setTypeface(ITypeface typeface);

   void setTextSize(float size);

   float getTextSize();

   void setTextAlign(Align align);

   float measureText(String text);

   void getTextBounds(String text, int start, int end, Rect bounds);
}
