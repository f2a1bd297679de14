package com.brilaro.wdg;

import javax.annotation.Nullable;

import std.Procedure;

/**
 * Runs a filter on a part of a bitmap.
 */
public final class SubBitmap {
   private SubBitmap() {
   }

   /**
    * Cuts the part described by sub out of bitmap (whose size relates to origin) into a bitmap of
    * its own and lets apply work on it. Meanwhile a buffer copy of bitmap is handed to prepare
    * (which e.g. clears the part's area); then the worked part is drawn back over the buffer and
    * the buffer's pixels become bitmap's.
    *
    * @param toRecycle the buffer of an earlier call, reused if it fits
    * @return the buffer, to be recycled by the next call or destroyed
    */
   public static IBitmap merge(Dimension origin, SubBitmapIntrinsics sub, IBitmap bitmap, @Nullable IBitmap toRecycle,
         Procedure<IBitmap> prepare, Procedure<IBitmap> apply) {
      IGraphics g = bitmap.getGraphics();
      float scale = bitmap.getWidth() / (float) origin.getWidth();

      // bitmap pixels -> part pixels
      IMatrix toPart = sub.getMatrix(g);
      toPart.preScale(1f / scale, 1f / scale);
      toPart.postScale(scale, scale);

      IBitmap part = g.createBitmap(Math.max(1, Math.round(sub.getWidth() * scale)),
            Math.max(1, Math.round(sub.getHeight() * scale)), bitmap.getPixelFormat());
      part.eraseColor(0);
      IPaint paint = g.createPaint();
      paint.setFilterBitmap(true);
      ICanvas pc = g.createCanvas(part);
      pc.concat(toPart);
      pc.drawBitmap(bitmap, 0, 0, paint);
      pc.destroy();

      IBitmap buffer = toRecycle;
      if (buffer == null || buffer.isDestroyed() || buffer.getGraphics() != g || buffer.getWidth() != bitmap.getWidth()
            || buffer.getHeight() != bitmap.getHeight() || buffer.getPixelFormat() != bitmap.getPixelFormat()) {
         UtilBitmap.destroy(buffer);
         buffer = g.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixelFormat());
      }
      UtilBitmap.copy(bitmap, buffer);
      prepare.apply(buffer);

      apply.apply(part);

      IMatrix fromPart = g.createMatrix();
      toPart.invert(fromPart);
      ICanvas bc = g.createCanvas(buffer);
      bc.concat(fromPart);
      bc.drawBitmap(part, 0, 0, paint);
      bc.destroy();
      paint.destroy();
      part.destroy();

      UtilBitmap.copy(buffer, bitmap);
      return buffer;
   }
}
