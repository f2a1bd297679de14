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
 * Stretches each channel to its full range (ignoring the darkest and brightest 0.5 %) and adds some saturation.
 */
public class BoostUp implements ImageFilter<BoostUp.SettingsBoostUp> {
  public static final String ID = "boostup";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsBoostUp>> getTemplates() {
    return Template.create(SettingsBoostUp.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsBoostUp> context, IBitmap bitmap) {
    SettingsBoostUp s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    final float k = s.strength().get();
    final int[][] hist = new int[3][256];
    final int[] n = { 0 };
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      for (int c = 0; c < 3; c++) {
        hist[c][Math.max(0, Math.min(255, Math.round(rgb[c])))]++;
      }
      n[0]++;
    });
    final float[] lo = new float[3];
    final float[] hi = new float[3];
    for (int c = 0; c < 3; c++) {
      lo[c] = level(hist[c], n[0] * 0.005f, false);
      hi[c] = level(hist[c], n[0] * 0.005f, true);
    }
    Pixels.forEach(bitmap, (rgb, x, y) -> {
      for (int c = 0; c < 3; c++) {
        float stretched = hi[c] > lo[c] ? (rgb[c] - lo[c]) * 255f / (hi[c] - lo[c]) : rgb[c];
        rgb[c] = rgb[c] + (stretched - rgb[c]) * k;
      }
      Pixels.saturate(rgb, 1f + 0.15f * k);
    });
  }

  /** The value below (or above, from the top) which count pixels lie. */
  private static float level(int[] hist, float count, boolean fromTop) {
    int sum = 0;
    for (int i = 0; i < 256; i++) {
      int v = fromTop ? 255 - i : i;
      sum += hist[v];
      if (sum > count) {
        return v;
      }
    }
    return fromTop ? 255 : 0;
  }

  public interface SettingsBoostUp extends FilterSettings {
    @Override
    @DefineString(BoostUp.ID)
    PropertyRead<String> filterId();

    /** 0 keeps the image, 1 is the full boost. */
    @DefineFloat(value = 1, min = 0, max = 1)
    PropertyWrite<Float> strength();
  }
}
