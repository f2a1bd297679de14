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
 * Gray by the plain mean of red, green and blue.
 */
public class Grayscale implements ImageFilter<Grayscale.SettingsGrayscale> {
  public static final String ID = "grayscale";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsGrayscale>> getTemplates() {
    return Template.create(SettingsGrayscale.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsGrayscale> context, IBitmap bitmap) {
    SettingsGrayscale s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float m = (rgb[0] + rgb[1] + rgb[2]) / 3f;
      rgb[0] = m;
      rgb[1] = m;
      rgb[2] = m;
    });
  }

  public interface SettingsGrayscale extends FilterSettings {
    @Override
    @DefineString(Grayscale.ID)
    PropertyRead<String> filterId();
  }
}
