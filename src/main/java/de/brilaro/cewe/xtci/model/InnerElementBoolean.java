package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * An element whose text is a flag, written as 1 or 0.
 */
public class InnerElementBoolean implements Serializable, Cloneable {
    @Text
    private int flag;

    public InnerElementBoolean() {
    }
    
    public InnerElementBoolean(boolean value) {
    this.flag = value ? 1 : 0;
    }
    
    public boolean getValue() {
    return flag != 0;
    }
    
    public boolean isValue() {
    return flag != 0;
    }
    
    public void setValue(boolean value) {
    this.flag = value ? 1 : 0;
    }
    
    @Override
    public InnerElementBoolean clone() {
    return new InnerElementBoolean(getValue());
    }
    
    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

}
