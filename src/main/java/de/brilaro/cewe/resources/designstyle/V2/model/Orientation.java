package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A style template for one product format: its rule set, the layout collections its pages draw
 * from and fixed layouts per page type.
 */
@Root(name = "orientation")
public class Orientation {
    @Attribute
    String type;
    @Attribute
    String ruleset;
    @Attribute
    String layoutCollections;
    @ElementList(entry = "pagetype")
    List<PageType> pageTypes;

    private Ruleset mEffectiveRuleset;

    public OrientationEnum getOrientation() {
        try {
            return OrientationEnum.fromXML(type);
        } catch (Exception e) {
            return null;
        }
    }

    public String getRulesetName() {
        return ruleset;
    }

    public List<PageType> getPageType() {
        return pageTypes == null ? new ArrayList<PageType>() : pageTypes;
    }

    /**
     * The layout collections, listed space-separated in the XML.
     */
    public String[] getLayoutCollections() {
        if (layoutCollections == null || layoutCollections.trim().isEmpty()) {
            return new String[0];
        }
        return layoutCollections.trim().split("\\s+");
    }

    /**
     * Loads this orientation's layout collections; the caller drops the reference.
     */
    public LayoutProvider.LayoutFilterRef getLayoutFilter(LayoutProvider provider) {
        return provider.loadLayoutFilters(getLayoutCollections());
    }

    public Ruleset getEffectiveRuleset() {
        return mEffectiveRuleset;
    }

    void setEffectiveRuleset(Ruleset ruleset) {
        mEffectiveRuleset = ruleset;
    }
}
