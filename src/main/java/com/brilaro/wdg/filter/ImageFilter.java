package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;

import java.util.List;
import java.util.Set;

/**
 * An effect changing the pixels of a bitmap in place.
 */
public interface ImageFilter<S extends FilterSettings> {
   String getId();

   int getVersion();

   /** The presets of this filter; the first is the default. */
   List<Template<S>> getTemplates();

   Set<PixelFormat> getSupportedFormats();

   void run(FilterContext<S> context, IBitmap bitmap);
}
