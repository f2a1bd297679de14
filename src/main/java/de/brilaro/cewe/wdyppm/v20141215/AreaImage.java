package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import std.datasource.abstractions.dao.Id;

/**
 * A photo of an area: the image and its matrix (image pixels to area units, 9 values).
 */
@Root(name = "image")
public class AreaImage extends AreaAbstraction {
    @Attribute
    private String src;
    @Attribute
    private String matrix;

    AreaImage() {
    }

    @Override
    AreaImage copy() {
        AreaImage r = new AreaImage();
        r.src = src;
        r.matrix = matrix;
        return r;
    }

    public Id getImage() {
        return toId(src);
    }

    public void setImage(Id image) {
        src = fromId(image);
    }

    public void setImageMatrix(float[] v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            b.append(i > 0 ? ";" : "").append(v[i]);
        }
        matrix = b.toString();
    }

    public String getImageMatrix() {
        return matrix;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(matrix);
    }
}
