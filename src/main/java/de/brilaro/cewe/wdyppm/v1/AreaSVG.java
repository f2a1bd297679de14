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
    String src;
    /**
     * The inner matrix (9 values, ';' separated) placing the SVG inside the area; none = identity.
     */
    @Attribute
    String matrix;

    AreaSVG() {
    }

    @Override
    AreaSVG copy() {
        AreaSVG r = new AreaSVG();
        r.src = src;
        r.matrix = matrix;
        return r;
    }

    public Id getSVG() {
        return toId(src);
    }

    public void setSVG(Id id) {
        src = fromId(id);
    }

    /**
     * Copies the 9 inner matrix values into dst; the identity when none is set.
     */
    public void getInnerMatrix(float[] dst) {
        float[] v = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (matrix != null) {
            String[] parts = matrix.split(";");
            for (int i = 0; i < 9; i++) {
                v[i] = Float.parseFloat(parts[i]);
            }
        }
        System.arraycopy(v, 0, dst, 0, 9);
    }

    public boolean isEmpty() {
        return src == null;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(matrix);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && java.util.Objects.equals(src, ((AreaSVG) o).src)
                && java.util.Objects.equals(matrix, ((AreaSVG) o).matrix);
    }

    @Override
    public int hashCode() {
        return src == null ? 0 : src.hashCode();
    }
}
