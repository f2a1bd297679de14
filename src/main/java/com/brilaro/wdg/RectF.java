package com.brilaro.wdg;

/**
 * A float rectangle given by its left, top, right and bottom edges.
 */
public class RectF {
   public float left;
   public float top;
   public float right;
   public float bottom;

   public RectF() {
   }

   public RectF(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public RectF(RectF r) {
      this(r.left, r.top, r.right, r.bottom);
   }

   public RectF(Rect r) {
      this(r.left, r.top, r.right, r.bottom);
   }

   public void set(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public void set(RectF r) {
      set(r.left, r.top, r.right, r.bottom);
   }

   public float width() {
      return right - left;
   }

   public float height() {
      return bottom - top;
   }

   public float centerX() {
      return (left + right) * 0.5f;
   }

   public float centerY() {
      return (top + bottom) * 0.5f;
   }

   public boolean isEmpty() {
      return left >= right || top >= bottom;
   }

   public void offset(float dx, float dy) {
      left += dx;
      right += dx;
      top += dy;
      bottom += dy;
   }

   public boolean contains(float x, float y) {
      return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
   }

   public boolean intersects(RectF r) {
      return left < r.right && r.left < right && top < r.bottom && r.top < bottom;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof RectF)) {
         return false;
      }
      RectF r = (RectF) o;
      return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
   }

   @Override
   public int hashCode() {
      return ((Float.hashCode(left) * 31 + Float.hashCode(top)) * 31 + Float.hashCode(right)) * 31
            + Float.hashCode(bottom);
   }

   @Override
   public String toString() {
      return "RectF(" + left + ", " + top + ", " + right + ", " + bottom + ")";
   }
}
