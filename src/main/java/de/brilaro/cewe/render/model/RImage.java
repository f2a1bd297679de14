package de.brilaro.cewe.render.model;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * An image to render: the image, the inner matrix placing its pixels in the area and the effects
 * to apply (null when none).
 */
public interface RImage extends RObject {
    Id getFile();

    void getInnerImageMatrix(float[] dst);

    List<FilterSettings> getEffects();
}
