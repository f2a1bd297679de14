package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;

/**
 * A filter that prepares (e.g. analyses the original) before it runs, and releases afterwards.
 */
public interface ImageFilterStateful<S extends FilterSettings> extends ImageFilter<S> {
   void prepare(FilterContext<S> context, IBitmap bitmap);

   void unprepare();
}
