package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The calendar grid of a layout: where the calendar is drawn, in layout units.
 */
@Root(name = "calendarium")
public class Calendarium implements Serializable {
    @Attribute
    private Double left;
    @Attribute
    private Double top;
    @Attribute
    private Double width;
    @Attribute
    private Double height;

    public Double getLeft() {
        return left;
    }

    public Double getTop() {
        return top;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }
}
