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
 * Brightness, contrast and saturation.
 */
public class TuneImage implements ImageFilter<TuneImage.SettingsTuneImage> {
  public static final String ID = "tuneimage";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsTuneImage>> getTemplates() {
    return Template.create(SettingsTuneImage.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsTuneImage> context, IBitmap bitmap) {
    SettingsTuneImage s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float br = s.brightness().get() * 1.275f;
    final float ct = 1f + s.contrast().get() / 100f;
    final float sat = 1f + s.saturation().get() / 100f;
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      for (int c = 0; c < 3; c++) {
        rgb[c] = (rgb[c] - 127.5f) * ct + 127.5f + br;
      }
      Pixels.saturate(rgb, sat);
    });
  }

  public interface SettingsTuneImage extends FilterSettings {
    @Override
    @DefineString(TuneImage.ID)
    PropertyRead<String> filterId();

    @DefineFloat(value = 10, min = -100, max = 100)
    PropertyWrite<Float> brightness();

    @DefineFloat(value = 10, min = -100, max = 100)
    PropertyWrite<Float> contrast();

    @DefineFloat(value = 20, min = -100, max = 100)
    PropertyWrite<Float> saturation();
  }
}
