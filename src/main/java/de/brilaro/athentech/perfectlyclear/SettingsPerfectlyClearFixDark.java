package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * The preset "fixDark": aggressive automatic exposure for underexposed images.
 */
public interface SettingsPerfectlyClearFixDark extends SettingsPerfectlyClearDefault {
   @Override
   @DefineString("perfectlyclearfixdark")
   PropertyRead<String> filterId();

   @Override
   default void applyPreset() {
      SettingsPerfectlyClearDefault.super.applyPreset();
      exposure().get().aggressiveMode().set(AggressiveMode.Aggressive);
      exposure().get().maxAutoExposure().set(3);
      contrast().get().biasMode().set(BiasMode.Bright);
   }
}
