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
 * Darkens towards the corners.
 */
public class Vignette implements ImageFilter<Vignette.SettingsVignette> {
  public static final String ID = "vignette";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsVignette>> getTemplates() {
    return Template.create(SettingsVignette.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsVignette> context, IBitmap bitmap) {
    SettingsVignette s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float k = s.strength().get();
    final float cx = bitmap.getWidth() / 2f;
    final float cy = bitmap.getHeight() / 2f;
    final float max = (float) Math.sqrt(cx * cx + cy * cy);
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float dx = x + 0.5f - cx;
      float dy = y + 0.5f - cy;
      float d = (float) Math.sqrt(dx * dx + dy * dy) / max;
      float f = 1f - k * d * d;
      for (int c = 0; c < 3; c++) {
        rgb[c] *= f;
      }
    });
  }

  public interface SettingsVignette extends FilterSettings {
    @Override
    @DefineString(Vignette.ID)
    PropertyRead<String> filterId();

    /** 0 is none, 1 makes the corners black. */
    @DefineFloat(value = 0.6f, min = 0, max = 1)
    PropertyWrite<Float> strength();
  }
}
