package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A named value of an order position (per group of pages).
 */
@Root(name = "property")
public class OrderPositionProperty implements Serializable {
    @Attribute(name = "group")
    private Integer group;
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "value")
    private String value;

    public Integer getGroup() {
        return group;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
