package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Font family and colour of a design style's texts.
 */
@Root(name = "fonts")
public class DesignStyleFonts implements Serializable {
    @Attribute(name = "family")
    private String family;
    @Attribute(name = "color")
    private String color;

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
