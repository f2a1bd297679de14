package de.brilaro.cewe.wdyppm.v20141215;

import java.util.List;

/**
 * The settings of an image filter: its id and its named properties.
 */
public interface FilterSettings {
    String getFilterId();

    /**
     * The names of the properties.
     */
    List<String> getFilterProperties();

    /**
     * The property of the name; an unknown name throws IllegalArgumentException.
     */
    Property get(String name);
}
