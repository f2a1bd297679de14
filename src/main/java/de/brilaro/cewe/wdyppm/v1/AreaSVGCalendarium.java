package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * The calendar grid SVG of an area, filled for the page's month.
 */
@Root(name = "svgcalendarium")
public class AreaSVGCalendarium extends AreaSVG {

    AreaSVGCalendarium() {
    }

    @Override
    AreaSVGCalendarium copy() {
        AreaSVGCalendarium r = new AreaSVGCalendarium();
        r.src = src;
        r.matrix = matrix;
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(src, ((AreaSVGCalendarium) o).src)
                && java.util.Objects.equals(matrix, ((AreaSVGCalendarium) o).matrix);
    }

    @Override
    public int hashCode() {
        return src == null ? 0 : src.hashCode();
    }
}
