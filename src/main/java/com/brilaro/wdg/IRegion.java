package com.brilaro.wdg;

/**
 * An area built from rectangles by set operations.
 */
public interface IRegion extends IDestroyable {
   enum Op {
      DIFFERENCE, INTERSECT, UNION, XOR, REVERSE_DIFFERENCE, REPLACE
   }

   boolean op(Rect rect, Op op);

   boolean isEmpty();

   boolean contains(int x, int y);
}
