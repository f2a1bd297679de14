package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The background of a design style: a design element or a colour.
 */
@Root(name = "background")
public class DesignStyleBackground implements Serializable {
    @Attribute(name = "designElementId")
    private String designElementId;
    @Attribute(name = "color")
    private String color;

    public String getDesignElementId() {
        return designElementId;
    }

    public void setDesignElementId(String designElementId) {
        this.designElementId = designElementId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
