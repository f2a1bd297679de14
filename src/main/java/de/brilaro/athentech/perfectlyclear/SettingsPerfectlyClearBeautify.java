package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * The preset "beautify": the default correction with skin smoothing and light diffusion.
 */
public interface SettingsPerfectlyClearBeautify extends SettingsPerfectlyClearDefault {
   @Override
   @DefineString("perfectlyclearbeautify")
   PropertyRead<String> filterId();

   @Override
   default void applyPreset() {
      SettingsPerfectlyClearDefault.super.applyPreset();
      skinTone().get().enabled().set(true);
      lightDiffusion().set(true);
   }
}
