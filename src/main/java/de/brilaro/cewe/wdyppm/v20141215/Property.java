package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * One named, typed filter property; the value is kept as text.
 */
@Root(name = "property")
public class Property implements Hashable {
    @Attribute
    private String name;
    @Attribute
    private String type;
    @Attribute
    private boolean enabled;
    @Attribute
    private String value;

    Property() {
    }

    public static Property createCopy(Property p) {
        Property r = new Property();
        r.name = p.name;
        r.type = p.type;
        r.enabled = p.enabled;
        r.value = p.value;
        return r;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public FilterPropertyType getType() {
        return type == null ? null : FilterPropertyType.valueOf(type);
    }

    void setType(FilterPropertyType type) {
        this.type = type.name();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAsInt() {
        return Integer.parseInt(value);
    }

    public void setAsInt(int v) {
        value = Integer.toString(v);
    }

    public float getAsFloat() {
        return Float.parseFloat(value);
    }

    public void setAsFloat(float v) {
        value = Float.toString(v);
    }

    public boolean getAsBoolean() {
        return Boolean.parseBoolean(value);
    }

    public void setAsBoolean(boolean v) {
        value = Boolean.toString(v);
    }

    public double getAsDouble() {
        return Double.parseDouble(value);
    }

    public void setAsDouble(double v) {
        value = Double.toString(v);
    }

    public String getAsString() {
        return value;
    }

    public void setAsString(String v) {
        value = v;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(name).update(type).update(enabled).update(value);
    }
}
