package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG to render.
 */
public interface RSVG extends RObject {
    Id getFile();

    /** Copies the SVG's inner matrix (9 values, row by row) into dst. */
    void getInnerMatrix(float[] dst);
}
