package com.brilaro.wdg;

/**
 * A geometric path of one graphics back end.
 */
public interface IPath extends IDestroyable {
   void reset();

   void moveTo(float x, float y);

   void lineTo(float x, float y);

   void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

   void close();
}
