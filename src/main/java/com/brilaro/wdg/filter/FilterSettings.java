package com.brilaro.wdg.filter;

import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * The settings of one filter run: which filter, and whether it is on. Filters extend this with
 * their own properties; instances are made by {@link Template}.
 */
public interface FilterSettings {
   /** The id the filter is registered under in {@link ImageFilterFactory}. */
   PropertyRead<String> filterId();

   PropertyWrite<Boolean> enabled();
}
