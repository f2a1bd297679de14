package com.brilaro.wdg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fonts of a graphics back end: imported from font files and found by family and style.
 */
public interface FontManager {
   /** The typefaces of one family. */
   interface FontFamily {
      /** The typeface of the family nearest to weight and slant. */
      ITypeface getTypeface(FontStyle.Weight weight, FontStyle.Slant slant);
   }

   /** Reads a font file and registers it under the family and style. */
   ITypeface importTypeface(InputStream in, String family, FontStyle style) throws IOException;

   /** The family; an unknown family gives the platform's font of that name (or its default). */
   FontFamily getFontFamily(String family);
}
