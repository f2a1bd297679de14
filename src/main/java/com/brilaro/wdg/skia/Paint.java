package com.brilaro.wdg.skia;

import de.brilaro.wdg.android.AndroidPaint;

/**
 * Stand-in for the paint of the maker's Skia binding, over android.graphics.Paint.
 */
public class Paint extends AndroidPaint {
   public Paint() {
      this(SkiaGraphics.getInstance());
   }

   Paint(SkiaGraphics graphics) {
      super(graphics);
   }
}
