package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * The production background of a group: an image placed with an alignment.
 */
@Root(name = "background")
public class AreaProductionBackground extends AreaAbstraction {
    @Attribute
    private String src;
    @Attribute
    private String alignment;

    AreaProductionBackground() {
    }

    @Override
    AreaProductionBackground copy() {
        AreaProductionBackground r = new AreaProductionBackground();
        r.src = src;
        r.alignment = alignment;
        return r;
    }

    public Id getBackground() {
        return toId(src);
    }

    public void setBackground(Id id) {
        src = fromId(id);
    }

    /**
     * STRETCH when none is stored.
     */
    public BackgroundAlignment getAlignment() {
        return alignment == null ? BackgroundAlignment.STRETCH : BackgroundAlignment.valueOf(alignment);
    }

    public void setAlignment(BackgroundAlignment alignment) {
        this.alignment = alignment == null ? null : alignment.name();
    }

    public boolean isEmpty() {
        return src == null;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(alignment);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        AreaProductionBackground b = (AreaProductionBackground) o;
        return java.util.Objects.equals(src, b.src) && java.util.Objects.equals(alignment, b.alignment);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(src, alignment);
    }
}
