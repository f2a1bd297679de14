package com.brilaro.wdg;

/**
 * A font face of one graphics back end.
 */
public interface ITypeface {
   FontStyle getFontStyle();

   String getFamilyName();
}
