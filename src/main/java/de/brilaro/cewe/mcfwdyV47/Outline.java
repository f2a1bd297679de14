package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Maps the "outline" element of a text: the stroke drawn around the letters (colour, width).
 */
@Root(name = "outline")
public class Outline implements Serializable, Cloneable {
    @Attribute
    private String color;
    @Attribute
    private Integer width;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    protected Outline clone() {
        Outline o = new Outline();
        o.color = color;
        o.width = width;
        return o;
    }
}
