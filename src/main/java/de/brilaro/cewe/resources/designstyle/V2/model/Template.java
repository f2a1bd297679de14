package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A named style template: its rule set and its variants per product format.
 */
@Root(name = "template")
public class Template {
    @Attribute
    String name;
    @Attribute
    String ruleset;
    @ElementList(entry = "orientation")
    List<Orientation> orientations;

    public String getName() {
        return name;
    }

    public List<Orientation> getOrientations() {
        return orientations == null ? new ArrayList<Orientation>() : orientations;
    }

    /**
     * The variant for the format; with none given or none matching, the first variant.
     */
    public Orientation getOrientation(OrientationEnum orientation) {
        List<Orientation> l = getOrientations();
        for (Orientation o : l) {
            if (orientation != null && o.getOrientation() == orientation) {
                return o;
            }
        }
        return l.isEmpty() ? null : l.get(0);
    }
}
