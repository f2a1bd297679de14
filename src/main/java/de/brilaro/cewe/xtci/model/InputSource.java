package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The channel an order comes in through.
 */
@Root(name = "input_source")
public class InputSource implements Serializable {
    @Attribute(name = "id")
    private int id;

    public InputSource() {
    }
    
    public InputSource(int id) {
    this.id = id;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
