package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * A hand drawing of an area, stored as a file referenced by id.
 */
@Root(name = "drawing")
public class AreaDrawing extends AreaAbstraction {
    @Attribute
    private String src;

    AreaDrawing() {
    }

    @Override
    AreaDrawing copy() {
        AreaDrawing r = new AreaDrawing();
        r.src = src;
        return r;
    }

    public Id getDrawing() {
        return toId(src);
    }

    public void setDrawing(Id id) {
        src = fromId(id);
    }

    public boolean isEmpty() {
        return src == null;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(src, ((AreaDrawing) o).src);
    }

    @Override
    public int hashCode() {
        return src == null ? 0 : src.hashCode();
    }
}
