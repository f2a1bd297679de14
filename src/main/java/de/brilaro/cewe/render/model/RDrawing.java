package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * A freehand drawing area to render: the drawing file and the matrix mapping drawing coordinates
 * into the area.
 */
public class RDrawing extends RObject {
    private final Id file;
    private final float[] drawingMatrix;

    public RDrawing(String id, float left, float top, float width, float height, float rotation, Id file, float[] drawingMatrix) {
        super(id, left, top, width, height, rotation);
        this.file = file;
        this.drawingMatrix = drawingMatrix.clone();
    }

    public Id getFile() {
        return file;
    }

    public void getDrawingMatrix(float[] dst) {
        System.arraycopy(drawingMatrix, 0, dst, 0, 9);
    }
}
