package de.brilaro.cewe.render.model;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * An image area to render: the image, the inner matrix placing the image's pixels in the area and
 * the effects to apply.
 */
public class RImage extends RObject {
    private final Id file;
    private final float[] innerMatrix;
    private final List<FilterSettings> effects;

    public RImage(String id, float left, float top, float width, float height, float rotation, Id file, float[] innerMatrix,
                  List<FilterSettings> effects) {
        super(id, left, top, width, height, rotation);
        this.file = file;
        this.innerMatrix = innerMatrix.clone();
        this.effects = effects;
    }

    public Id getFile() {
        return file;
    }

    public void getInnerImageMatrix(float[] dst) {
        System.arraycopy(innerMatrix, 0, dst, 0, 9);
    }

    public List<FilterSettings> getEffects() {
        return effects;
    }
}
