package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.RectF;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A named rectangle of a group (see {@link PlaneType}); its type is set when the plane is put
 * into a group.
 */
@Root(name = "plane")
public class Plane implements Hashable {
    @Attribute
    private String type;
    @Element
    private Rect inset;

    Plane() {
    }

    public Plane(RectF inset) {
        this.inset = new Rect(inset);
    }

    public Plane(PlaneType type, RectF inset) {
        this(inset);
        setType(type);
    }

    public static Plane createCopy(Plane p) {
        Plane r = new Plane();
        r.type = p.type;
        r.inset = Rect.createCopy(p.inset);
        return r;
    }

    public PlaneType getType() {
        return PlaneType.fromString(type);
    }

    /**
     * The type of the plane (its id inside a group).
     */
    public PlaneType getId() {
        return getType();
    }

    public float getWidth() {
        return inset.getWidth();
    }

    public float getHeight() {
        return inset.getHeight();
    }

    void setType(PlaneType type) {
        this.type = type == null ? null : type.name();
    }

    public Rect getInset() {
        return inset;
    }

    public void setInset(RectF r) {
        inset = new Rect(r);
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(type);
        c.update(inset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plane)) return false;
        Plane p = (Plane) o;
        return java.util.Objects.equals(type, p.type) && java.util.Objects.equals(inset, p.inset);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, inset);
    }

    @Override
    public String toString() {
        return "Plane(" + type + ", " + inset + ")";
    }
}
