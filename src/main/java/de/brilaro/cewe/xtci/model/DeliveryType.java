package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "delivery_type")
public class DeliveryType implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "name")
    private String name;

    public DeliveryType() {
    }
    
    public DeliveryType(int id) {
    this.id = id;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
