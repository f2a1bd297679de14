package com.brilaro.wdg.filter;

import de.brilaro.property.DefineFloat;
import de.brilaro.property.PropertyWrite;

/**
 * Settings of filters whose sizes are given for a bitmap shown at a scale.
 */
public interface ScaledBitmapSettings {
   /** The scale of the shown bitmap to its original. */
   @DefineFloat(1f)
   PropertyWrite<Float> bitmapScale();
}
