package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * One set of corner decorations: the design element drawn in the corners of an area.
 */
@Root(name = "cornerset")
public class CornerSet {
    @Attribute
    String name;
    @Attribute
    String designElementId;

    public String getName() {
        return name;
    }

    public String getDesignElementId() {
        return designElementId;
    }
}
