package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * The SVG content of an area (clipart, decoration, layout).
 */
@Root(name = "svg")
public class AreaSVG extends AreaAbstraction {
    @Attribute
    private String src;

    AreaSVG() {
    }

    @Override
    AreaSVG copy() {
        AreaSVG r = new AreaSVG();
        r.src = src;
        return r;
    }

    public Id getSVG() {
        return toId(src);
    }

    public void setSVG(Id id) {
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
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(src, ((AreaSVG) o).src);
    }

    @Override
    public int hashCode() {
        return src == null ? 0 : src.hashCode();
    }
}
