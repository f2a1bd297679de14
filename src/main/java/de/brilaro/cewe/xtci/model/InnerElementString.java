package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * An element whose text is one string value.
 */
public class InnerElementString implements Serializable, Cloneable {
    @Text
    private String value;

    public InnerElementString() {
    }
    
    public InnerElementString(String value) {
    this.value = value;
    }
    
    @Override
    public InnerElementString clone() {
    return new InnerElementString(value);
    }
    
    @Override
    public String toString() {
    return value;
    }
    
    /**
     * Same as {@link #getValue()}: the element's text.
     */
    public String getText() {
        return getValue();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
