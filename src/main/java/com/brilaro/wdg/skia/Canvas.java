package com.brilaro.wdg.skia;

import android.graphics.Region;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IRegion;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;

/**
 * Stand-in for the canvas of the maker's Skia binding, over android.graphics.Canvas.
 */
public class Canvas extends AndroidCanvas {
   Canvas(SkiaGraphics graphics, android.graphics.Canvas canvas) {
      super(graphics, canvas);
   }

   /** A canvas drawing into the bitmap (a bitmap of SkiaGraphics or AndroidGraphics). */
   public Canvas(IBitmap bitmap) {
      this(SkiaGraphics.getInstance(), new android.graphics.Canvas(((AndroidBitmap) bitmap).unwrap()));
   }

   /** Clips with the rect, with or without anti-aliased edges (Android clips are always hard). */
   @SuppressWarnings("deprecation")
   public boolean clipRect(float left, float top, float right, float bottom, IRegion.Op op, boolean antiAlias) {
      return getDelegate().clipRect(left, top, right, bottom, Region.Op.valueOf(op.name()));
   }
}
