package de.brilaro.wdg.android;

import android.graphics.Typeface;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

/**
 * An ITypeface over android.graphics.Typeface.
 */
public class AndroidTypeface implements ITypeface {
   private final Typeface mTypeface;
   private final String mFamily;
   private final FontStyle mStyle;

   AndroidTypeface(Typeface typeface, String family, FontStyle style) {
      mTypeface = typeface;
      mFamily = family;
      mStyle = style;
   }

   public Typeface getDelegate() {
      return mTypeface;
   }

   @Override
   public FontStyle getFontStyle() {
      return mStyle;
   }

   @Override
   public String getFamilyName() {
      return mFamily;
   }
}
