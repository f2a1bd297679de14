package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * The decoration of an area: an alpha mask clipping its content and an overlay drawn above it.
 */
@Root(name = "decoration")
public class AreaDecoration extends AreaAbstraction {
    @Attribute
    private String mask;
    @Attribute
    private String overlay;

    AreaDecoration() {
    }

    @Override
    AreaDecoration copy() {
        AreaDecoration r = new AreaDecoration();
        r.mask = mask;
        r.overlay = overlay;
        return r;
    }

    public Id getMask() {
        return toId(mask);
    }

    public void setMask(Id id) {
        mask = fromId(id);
    }

    public Id getOverlay() {
        return toId(overlay);
    }

    public void setOverlay(Id id) {
        overlay = fromId(id);
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(mask).update(overlay);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        AreaDecoration d = (AreaDecoration) o;
        return java.util.Objects.equals(mask, d.mask) && java.util.Objects.equals(overlay, d.overlay);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mask, overlay);
    }
}
