package com.brilaro.wdg;

/**
 * A resource holding native or large memory that is released by destroy.
 */
public interface IDestroyable {
   void destroy();

   boolean isDestroyed();
}
