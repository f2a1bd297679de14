package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * An element whose text is one integer value.
 */
public class InnerElementInt implements Serializable, Cloneable {
    @Text
    private int value;

    public InnerElementInt() {
    }
    
    public InnerElementInt(int value) {
    this.value = value;
    }
    
    @Override
    public InnerElementInt clone() {
    return new InnerElementInt(value);
    }
    
    @Override
    public String toString() {
    return Integer.toString(value);
    }
    
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
