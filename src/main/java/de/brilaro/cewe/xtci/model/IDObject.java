package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;

import java.io.Serializable;

/**
 * An element naming an entity by its id attribute.
 */
public class IDObject implements Serializable {
    @Attribute(name = "id")
    private int id;

    public IDObject() {
    }
    
    public IDObject(int id) {
    this.id = id;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
