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
 * The classic sepia colour matrix.
 */
public class Sepia implements ImageFilter<Sepia.SettingsSepia> {
  public static final String ID = "sepia";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsSepia>> getTemplates() {
    return Template.create(SettingsSepia.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsSepia> context, IBitmap bitmap) {
    SettingsSepia s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float r = rgb[0], g = rgb[1], b = rgb[2];
      rgb[0] = 0.393f * r + 0.769f * g + 0.189f * b;
      rgb[1] = 0.349f * r + 0.686f * g + 0.168f * b;
      rgb[2] = 0.272f * r + 0.534f * g + 0.131f * b;
    });
  }

  public interface SettingsSepia extends FilterSettings {
    @Override
    @DefineString(Sepia.ID)
    PropertyRead<String> filterId();
  }
}
