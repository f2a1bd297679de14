package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * A freehand drawing to render: the drawing file and the matrix mapping drawing coordinates into
 * the area.
 */
public interface RDrawing extends RObject {
    Id getFile();

    void getDrawingMatrix(float[] dst);
}
