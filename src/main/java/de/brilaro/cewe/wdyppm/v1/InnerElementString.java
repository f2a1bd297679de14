package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.xml.serializer.reflection.Text;

/**
 * An element whose text is one string value, e.g. {@code <name>Classic</name>}.
 */
public class InnerElementString {
    @Text
    private String value;

    public InnerElementString() {
    }

    public InnerElementString(String value) {
        this.value = value;
    }

    /**
     * The text of the element; empty when the element has none.
     */
    public String getValue() {
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InnerElementString && getValue().equals(((InnerElementString) o).getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
