package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG graphic of an area (also the calendarium of a calendar page).
 */
@Root(name = "svg")
public class AreaSVG extends AreaAbstraction {
    @Attribute
    String src;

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

    @Override
    public void hash(HashCalculator c) {
        c.update(src);
    }
}
