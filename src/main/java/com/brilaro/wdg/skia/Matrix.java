package com.brilaro.wdg.skia;

import com.brilaro.wdg.IMatrix;

import de.brilaro.wdg.android.AndroidMatrix;

/**
 * Stand-in for the matrix of the maker's Skia binding, over android.graphics.Matrix.
 */
public class Matrix extends AndroidMatrix {
   public Matrix() {
      super(SkiaGraphics.getInstance(), new android.graphics.Matrix());
   }

   /** A matrix of the nine values (row major). */
   public Matrix(float[] values) {
      this();
      setValues(values);
   }

   /** A copy of src. */
   public Matrix(IMatrix src) {
      this();
      set(src);
   }
}
