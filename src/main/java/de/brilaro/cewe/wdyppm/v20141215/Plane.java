package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A named rectangle of a page; its type is set when it is put into the document.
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

    static Plane copy(Plane p, PlaneType type) {
        Plane r = new Plane(p.inset.asRectF());
        r.type = type == null ? p.type : type.name();
        return r;
    }

    /**
     * The type of the plane, null until it is put into a document.
     */
    public PlaneType getId() {
        return PlaneType.fromString(type);
    }

    void setId(PlaneType t) {
        type = t == null ? null : t.name();
    }

    public Rect getInset() {
        return inset;
    }

    public float getWidth() {
        return inset.getWidth();
    }

    public float getHeight() {
        return inset.getHeight();
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(type).update(inset);
    }
}
