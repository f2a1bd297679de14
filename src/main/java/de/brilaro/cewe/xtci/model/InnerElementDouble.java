package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * An element whose text is one decimal value.
 */
public class InnerElementDouble implements Serializable, Cloneable {
    @Text
    private double value;

    public InnerElementDouble() {
    }

    public InnerElementDouble(double value) {
        this.value = value;
    }

    @Override
    public InnerElementDouble clone() {
        return new InnerElementDouble(value);
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
