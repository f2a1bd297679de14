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
 * Leaves the image as it is.
 */
public class NoOpFilter implements ImageFilter<NoOpFilter.SettingsNoOpFilter> {
  public static final String ID = "noop";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public List<Template<SettingsNoOpFilter>> getTemplates() {
    return Template.create(SettingsNoOpFilter.class);
  }

  @Override
  public Set<PixelFormat> getSupportedFormats() {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public void run(FilterContext<SettingsNoOpFilter> context, IBitmap bitmap) {
    SettingsNoOpFilter s = context.getSettings();
    if (Boolean.FALSE.equals(s.enabled().get())) {
      return;
    }
    // nothing to do
  }

  public interface SettingsNoOpFilter extends FilterSettings {
    @Override
    @DefineString(NoOpFilter.ID)
    PropertyRead<String> filterId();
  }
}
