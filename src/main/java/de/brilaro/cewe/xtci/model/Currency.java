package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "currency")
public class Currency implements Serializable {
    @Attribute(name = "id")
    private String id;

    public Currency() {
    }
    
    public Currency(String id) {
    this.id = id;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
