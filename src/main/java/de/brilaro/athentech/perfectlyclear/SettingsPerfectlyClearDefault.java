package de.brilaro.athentech.perfectlyclear;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.Template;

import de.brilaro.property.DefineString;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * The settings of the Perfectly Clear correction; the preset "default" is the automatic
 * correction with exposure, tint, vibrancy and contrast on.
 */
public interface SettingsPerfectlyClearDefault extends FilterSettings, Template.Preset {
   @Override
   @DefineString("perfectlycleardefault")
   PropertyRead<String> filterId();

   /** The alias of the jkvc session provider caching the image analysis, or null for none. */
   PropertyWrite<String> cacheAlias();

   PropertyWrite<Exposure> exposure();

   PropertyWrite<Tint> tint();

   PropertyWrite<Vibrancy> vibrancy();

   PropertyWrite<Contrast> contrast();

   PropertyWrite<Sharpen> sharpen();

   PropertyWrite<SkinTone> skinTone();

   PropertyWrite<Dcf> dcf();

   PropertyWrite<Boolean> lightDiffusion();

   @Override
   default void applyPreset() {
      exposure().set(Properties.create(Exposure.class));
      tint().set(Properties.create(Tint.class));
      vibrancy().set(Properties.create(Vibrancy.class));
      contrast().set(Properties.create(Contrast.class));
      sharpen().set(Properties.create(Sharpen.class));
      skinTone().set(Properties.create(SkinTone.class));
      dcf().set(Properties.create(Dcf.class));
      lightDiffusion().set(false);
      // exposure off means automatic exposure; the value found is written back
      exposure().get().enabled().set(false);
      exposure().get().value().set(0);
      exposure().get().aggressiveMode().set(AggressiveMode.Normal);
      exposure().get().maxAutoExposure().set(2);
      tint().get().enabled().set(true);
      tint().get().mode().set(TintMode.Standard);
      tint().get().value().set(0.5f);
      vibrancy().get().enabled().set(true);
      vibrancy().get().value().set(25);
      contrast().get().enabled().set(true);
      contrast().get().mode().set(ContrastMode.Standard);
      contrast().get().value().set(0.3f);
      contrast().get().blackEnhance().set(0);
      contrast().get().biasMode().set(BiasMode.Standard);
      contrast().get().biasScale().set(1f);
      sharpen().get().enabled().set(false);
      sharpen().get().value().set(0.5f);
      skinTone().get().enabled().set(false);
      skinTone().get().version().set(1);
      skinTone().get().value().set(0.5f);
      dcf().get().enabled().set(false);
      dcf().get().mode().set(DcfMode.Vivid);
   }

   enum AggressiveMode {
      Normal(0), Aggressive(1);

      private final int mValue;

      AggressiveMode(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }
   }

   enum TintMode {
      Standard(0), Aggressive(1);

      private final int mValue;

      TintMode(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }
   }

   enum ContrastMode {
      Standard(0), Highlights(1);

      private final int mValue;

      ContrastMode(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }
   }

   enum BiasMode {
      Standard(0), Bright(1), Dark(2);

      private final int mValue;

      BiasMode(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }
   }

   enum DcfMode {
      Vivid(0), Natural(1);

      private final int mValue;

      DcfMode(int value) {
         mValue = value;
      }

      public int getValue() {
         return mValue;
      }
   }

   interface Exposure {
      /** Whether the manual value is used; otherwise the exposure is found automatically. */
      PropertyWrite<Boolean> enabled();

      /** The manual exposure correction (tenths of EV); found by the analysis when automatic. */
      PropertyWrite<Integer> value();

      PropertyWrite<AggressiveMode> aggressiveMode();

      /** The largest automatic correction in EV. */
      PropertyWrite<Integer> maxAutoExposure();
   }

   interface Tint {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<TintMode> mode();

      PropertyWrite<Float> value();
   }

   interface Vibrancy {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<Integer> value();
   }

   interface Contrast {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<ContrastMode> mode();

      PropertyWrite<Float> value();

      PropertyWrite<Integer> blackEnhance();

      PropertyWrite<BiasMode> biasMode();

      PropertyWrite<Float> biasScale();
   }

   interface Sharpen {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<Float> value();
   }

   interface SkinTone {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<Integer> version();

      PropertyWrite<Float> value();
   }

   interface Dcf {
      PropertyWrite<Boolean> enabled();

      PropertyWrite<DcfMode> mode();
   }
}
