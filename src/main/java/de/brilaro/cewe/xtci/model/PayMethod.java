package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A pay method; blockable ones are not offered to defaulting users.
 */
@Root(name = "pay_method")
public class PayMethod implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "blockable", boolNumber = true)
    private boolean blockable;

    public PayMethod() {
    }
    
    public PayMethod(int id) {
    this.id = id;
    }
    
    public boolean getBlockable() {
    return blockable;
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

    public void setBlockable(boolean blockable) {
        this.blockable = blockable;
    }

}
