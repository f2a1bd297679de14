package de.brilaro.athentech.perfectlyclear;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

/**
 * The preset "fixTint": strong removal of colour casts.
 */
public interface SettingsPerfectlyClearFixTint extends SettingsPerfectlyClearDefault {
   @Override
   @DefineString("perfectlyclearfixtint")
   PropertyRead<String> filterId();

   @Override
   default void applyPreset() {
      SettingsPerfectlyClearDefault.super.applyPreset();
      tint().get().mode().set(TintMode.Aggressive);
      tint().get().value().set(1f);
   }
}
