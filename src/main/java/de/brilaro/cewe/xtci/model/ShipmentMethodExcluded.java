package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One exclusion of a shipment method: name says what is excluded ("group" a shipping group, "pay_method" a pay
 * method), value its id.
 */
@Root(name = "excluded")
public class ShipmentMethodExcluded implements Serializable {
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "value")
    private int value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
