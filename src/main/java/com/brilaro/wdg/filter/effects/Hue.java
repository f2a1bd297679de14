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
 * Turns the hue by an angle (rotation about the gray axis).
 */
public class Hue implements ImageFilter<Hue.SettingsHue> {
  public static final String ID = "hue";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsHue>> getTemplates() {
    return Template.create(SettingsHue.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsHue> context, IBitmap bitmap) {
    SettingsHue s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    double a = Math.toRadians(s.degrees().get());
    final float cos = (float) Math.cos(a);
    final float sin = (float) Math.sin(a);
    final float third = 1f / 3f;
    final float sq = (float) Math.sqrt(third);
    final float m0 = cos + (1 - cos) * third;
    final float m1 = third * (1 - cos) - sq * sin;
    final float m2 = third * (1 - cos) + sq * sin;
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float r = rgb[0], g = rgb[1], b = rgb[2];
      rgb[0] = r * m0 + g * m1 + b * m2;
      rgb[1] = r * m2 + g * m0 + b * m1;
      rgb[2] = r * m1 + g * m2 + b * m0;
    });
  }

  public interface SettingsHue extends FilterSettings {
    @Override
    @DefineString(Hue.ID)
    PropertyRead<String> filterId();

    /** The angle in degrees. */
    @DefineFloat(value = 30, min = -180, max = 180)
    PropertyWrite<Float> degrees();
  }
}
