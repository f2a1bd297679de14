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
 * Darkens outside an ellipse fitted to the image, with a soft edge.
 */
public class VignetteNew implements ImageFilter<VignetteNew.SettingsVignetteNew> {
  public static final String ID = "vignettenew";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsVignetteNew>> getTemplates() {
    return Template.create(SettingsVignetteNew.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsVignetteNew> context, IBitmap bitmap) {
    SettingsVignetteNew s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float k = s.strength().get();
    final float r0 = s.radius().get();
    final float soft = s.softness().get();
    final float cx = bitmap.getWidth() / 2f;
    final float cy = bitmap.getHeight() / 2f;
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float dx = (x + 0.5f - cx) / cx;
      float dy = (y + 0.5f - cy) / cy;
      float d = (float) Math.sqrt((dx * dx + dy * dy) / 2f);
      float t = Math.max(0f, Math.min(1f, (d - r0) / soft));
      float f = 1f - k * t * t * (3 - 2 * t);
      for (int c = 0; c < 3; c++) {
        rgb[c] *= f;
      }
    });
  }

  public interface SettingsVignetteNew extends FilterSettings {
    @Override
    @DefineString(VignetteNew.ID)
    PropertyRead<String> filterId();

    @DefineFloat(value = 0.5f, min = 0, max = 1)
    PropertyWrite<Float> strength();

    /** Where darkening starts, relative to the half diagonal. */
    @DefineFloat(value = 0.6f, min = 0, max = 1.5f)
    PropertyWrite<Float> radius();

    /** The width of the transition, relative to the half diagonal. */
    @DefineFloat(value = 0.5f, min = 0.01f, max = 1)
    PropertyWrite<Float> softness();
  }
}
