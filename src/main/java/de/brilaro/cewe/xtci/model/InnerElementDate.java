package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;
import java.util.Date;

/**
 * An element whose text is a date (yyyy-MM-dd'T'HH:mm:ss).
 */
public class InnerElementDate implements Serializable, Cloneable {
    @Text
    private Date value;

    public InnerElementDate() {
    }
    
    public InnerElementDate(Date value) {
    this.value = value;
    }
    
    @Override
    public InnerElementDate clone() {
    return new InnerElementDate(value == null ? null : new Date(value.getTime()));
    }
    
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

}
