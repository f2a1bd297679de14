package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * Drawing helpers for canvases.
 */
public final class UtilCanvas {
   private UtilCanvas() {
   }

   /** Draws bitmaps repeated along an axis. */
   public static class Tileable {
      private final RectF mDst = new RectF();
      private final Rect mSrc = new Rect();

      /**
       * Fills left, top, right, bottom with the bitmap: stretched to the width, and repeated at
       * its own height downwards; the last tile is cut to fit exactly.
       */
      public void stretchHorTileVerExactly(IBitmap bitmap, ICanvas canvas, int left, int top, int right, int bottom,
            @Nullable IPaint paint) {
         int tileHeight = bitmap.getHeight();
         if (tileHeight <= 0 || right <= left) {
            return;
         }
         for (int y = top; y < bottom; y += tileHeight) {
            int h = Math.min(tileHeight, bottom - y);
            mSrc.set(0, 0, bitmap.getWidth(), h);
            mDst.set(left, y, right, y + h);
            canvas.drawBitmap(bitmap, mSrc, mDst, paint);
         }
      }
   }
}
