package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A bitmap of one graphics back end. lockData gives the raw pixels in the bitmap's pixel format,
 * row after row without padding; changes to the buffer are written back by unlockData.
 */
public interface IBitmap extends IDestroyable {
   void checkDestroyed();

   void eraseColor(int color);

   long getAllocationByteCount();

   long getByteCount();

   int getDensity();

   Dimension getDimension();

   IGraphics getGraphics();

   int getHeight();

   int getPixel(int x, int y);

   PixelFormat getPixelFormat();

   int getWidth();

   void setDensity(int density);

   void lockBitmap();

   void unlockBitmap();

   ByteBuffer lockData();

   void unlockData();
}
