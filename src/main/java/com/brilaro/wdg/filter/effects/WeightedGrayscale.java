package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.Template;

import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;

import java.util.List;
import java.util.Set;

/**
 * Gray by luma (ITU-R BT.601 weights).
 */
public class WeightedGrayscale implements ImageFilter<WeightedGrayscale.SettingsWeightedGrayscale> {
  public static final String ID = "weightedgrayscale";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsWeightedGrayscale>> getTemplates() {
    return Template.create(SettingsWeightedGrayscale.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsWeightedGrayscale> context, IBitmap bitmap) {
    SettingsWeightedGrayscale s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float l = Pixels.luma(rgb);
      rgb[0] = l;
      rgb[1] = l;
      rgb[2] = l;
    });
  }

  public interface SettingsWeightedGrayscale extends FilterSettings {
    @Override
    @DefineString(WeightedGrayscale.ID)
    PropertyRead<String> filterId();
  }
}
