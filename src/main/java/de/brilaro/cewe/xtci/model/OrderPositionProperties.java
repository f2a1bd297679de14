package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderPositionProperties implements Serializable {
    @ElementList(entry = "property")
    private List<OrderPositionProperty> properties;

    public List<OrderPositionProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<OrderPositionProperty> properties) {
        this.properties = properties;
    }

}
