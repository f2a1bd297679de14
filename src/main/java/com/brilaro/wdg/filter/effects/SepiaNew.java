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
 * Luma toned brown, blended with the original by intensity.
 */
public class SepiaNew implements ImageFilter<SepiaNew.SettingsSepiaNew> {
  public static final String ID = "sepianew";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsSepiaNew>> getTemplates() {
    return Template.create(SettingsSepiaNew.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsSepiaNew> context, IBitmap bitmap) {
    SettingsSepiaNew s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float k = s.intensity().get();
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      float l = Pixels.luma(rgb);
      float[] tone = { l * 1.07f + 20f, l * 0.95f + 8f, l * 0.75f };
      for (int c = 0; c < 3; c++) {
        rgb[c] = rgb[c] + (tone[c] - rgb[c]) * k;
      }
    });
  }

  public interface SettingsSepiaNew extends FilterSettings {
    @Override
    @DefineString(SepiaNew.ID)
    PropertyRead<String> filterId();

    /** 0 keeps the image, 1 is full toning. */
    @DefineFloat(value = 0.8f, min = 0, max = 1)
    PropertyWrite<Float> intensity();
  }
}
