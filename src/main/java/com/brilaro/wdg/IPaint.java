package com.brilaro.wdg;

/**
 * Colour, style and transfer settings for drawing.
 */
public interface IPaint extends IDestroyable {
   enum Style {
      FILL, STROKE, FILL_AND_STROKE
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

   void setTextSize(float size);

   float getTextSize();

   float measureText(String text);
}
