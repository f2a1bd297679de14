package com.brilaro.wdg;

import std.Features;

/**
 * Flags of the bitmap library.
 */
public enum FeaturesWDG implements Features.Feature {
   /** A failed decode logs what the source data looks like (length and leading bytes). */
   PrintSrcAnalyzeIfDecodingFailed;

   @Override
   public boolean isActive() {
      return Features.isActive(this);
   }
}
