package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionProperty;

/**
 * A named property of an order position, optionally in a numbered group.
 */
public class TxTProperty {
    private final Integer propertyGroup;
    private final String name;
    private String value;

    public TxTProperty(Integer propertyGroup, String name, String value) {
        this.propertyGroup = propertyGroup;
        this.name = name;
        this.value = value;
    }

    public Integer getPropertyGroup() {
        return propertyGroup;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public OrderPositionProperty asOrderPositionProperty() {
        OrderPositionProperty p = new OrderPositionProperty();
        if (propertyGroup != null) {
            p.setGroup(propertyGroup);
        }
        p.setName(name);
        p.setValue(value);
        return p;
    }
}
