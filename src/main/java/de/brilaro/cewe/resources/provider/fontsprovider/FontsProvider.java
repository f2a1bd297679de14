package de.brilaro.cewe.resources.provider.fontsprovider;

import com.brilaro.wdg.FontStyle;

/**
 * Fonts of the resource set.
 */
public interface FontsProvider {

    /**
     * One font file: family, file name under fonts/&lt;family&gt;/, weight and slant.
     */
    interface FontDefinition {
        String getFamily();

        String getResName();

        FontStyle.Weight getWeight();

        FontStyle.Slant getSlant();
    }
}
