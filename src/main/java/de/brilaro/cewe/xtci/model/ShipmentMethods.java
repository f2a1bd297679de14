package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class ShipmentMethods implements Serializable {
    @ElementList(entry = "shipment_method")
    private List<ShipmentMethod> methods;

    public List<ShipmentMethod> getMethods() {
        return methods;
    }

    public void setMethods(List<ShipmentMethod> methods) {
        this.methods = methods;
    }

}
