package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * The double-opt-in strategy id of a user or of the ordering details.
 */
public class Doi implements Serializable, Cloneable {
    @Text
    private int value;

    public Doi() {
    }
    
    public Doi(int value) {
    this.value = value;
    }
    
    @Override
    public Doi clone() {
    return new Doi(value);
    }
    
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
