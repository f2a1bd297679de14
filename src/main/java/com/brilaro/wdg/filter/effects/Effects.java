/*
 * Registers twelve image filter classes with ImageFilterFactory through the static registerAll, so
 * callers make one call to add them all; the class holds no state.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.ImageFilterFactory;

public class Effects
{
  /**
   * The private constructor keeps the class from being instantiated; it only groups the static
   * registration.
   */
  private Effects()
  {
  }

  public static void registerAll()
  {

    ImageFilterFactory.register(NoOpFilter.class);
    ImageFilterFactory.register(Grayscale.class);
    ImageFilterFactory.register(WeightedGrayscale.class);
    ImageFilterFactory.register(Sepia.class);
    ImageFilterFactory.register(SepiaNew.class);
    ImageFilterFactory.register(WhiteBalance.class);
    ImageFilterFactory.register(TuneImage.class);
    ImageFilterFactory.register(BoostUp.class);
    ImageFilterFactory.register(Vignette.class);
    ImageFilterFactory.register(VignetteNew.class);
    ImageFilterFactory.register(Hue.class);
    ImageFilterFactory.register(FilmStrip.class);
  }
}
