package de.brilaro.cewe.resources.provider.fontsprovider.impl;

import com.brilaro.wdg.FontStyle;

import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;

/**
 * A font file of the store, named fonts/&lt;family&gt;/&lt;weight&gt;_&lt;slant&gt;.ttf.
 */
public class FontDefinitionImpl implements FontsProvider.FontDefinition {

    private final String family;
    private final String resName;
    private final int weight;
    private final int slant;

    public FontDefinitionImpl(String family, String resName, int weight, int slant) {
        this.family = family;
        this.resName = resName;
        this.weight = weight;
        this.slant = slant;
    }

    @Override
    public String getFamily() {
        return family;
    }

    @Override
    public String getResName() {
        return resName;
    }

    @Override
    public FontStyle.Weight getWeight() {
        return FontStyle.Weight.getByValue(weight);
    }

    @Override
    public FontStyle.Slant getSlant() {
        return FontStyle.Slant.getByValue(slant);
    }
}
