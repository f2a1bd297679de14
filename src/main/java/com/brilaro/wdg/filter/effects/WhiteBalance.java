package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.Template;

import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

import java.util.List;
import java.util.Set;

/**
 * Shifts the colour temperature (blue - yellow) and tint (green - magenta).
 */
public class WhiteBalance implements ImageFilter<WhiteBalance.SettingsWhiteBalance> {
  public static final String ID = "whitebalance";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsWhiteBalance>> getTemplates() {
    return Template.create(SettingsWhiteBalance.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsWhiteBalance> context, IBitmap bitmap) {
    SettingsWhiteBalance s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float t = s.temperature().get() / 100f;
    final float m = s.tint().get() / 100f;
    final float gr = 1f + 0.3f * t + 0.15f * m;
    final float gg = 1f - 0.3f * m;
    final float gb = 1f - 0.3f * t + 0.15f * m;
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      rgb[0] *= gr;
      rgb[1] *= gg;
      rgb[2] *= gb;
    });
  }

  public interface SettingsWhiteBalance extends FilterSettings {
    @Override
    @DefineString(WhiteBalance.ID)
    PropertyRead<String> filterId();

    /** Negative is cooler, positive warmer. */
    @DefineFloat(value = 20, min = -100, max = 100)
    PropertyWrite<Float> temperature();

    /** Negative is greener, positive more magenta. */
    @DefineFloat(value = 0, min = -100, max = 100)
    PropertyWrite<Float> tint();
  }
}
