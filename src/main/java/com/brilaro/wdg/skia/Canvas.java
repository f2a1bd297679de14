package com.brilaro.wdg.skia;

import de.brilaro.wdg.android.AndroidCanvas;

/**
 * Stand-in for the canvas of the maker's Skia binding, over android.graphics.Canvas.
 */
public class Canvas extends AndroidCanvas {
   Canvas(SkiaGraphics graphics, android.graphics.Canvas canvas) {
      super(graphics, canvas);
   }
}
