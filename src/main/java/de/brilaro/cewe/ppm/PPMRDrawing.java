package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;

import std.datasource.abstractions.dao.Id;

/**
 * The render view of a drawing area. Drawings are stored in the coordinates of their area, so
 * the drawing matrix is the identity.
 */
public class PPMRDrawing extends PPMRObject implements RDrawing {
    private final AreaDrawing mDrawing;

    public PPMRDrawing(Area area, AreaDrawing drawing) {
        super(area);
        mDrawing = drawing;
    }

    @Override
    public Id getFile() {
        return mDrawing.getDrawing();
    }

    @Override
    public void getDrawingMatrix(float[] dst) {
        float[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        System.arraycopy(identity, 0, dst, 0, 9);
    }

    @Override
    public RType getType() {
        return RType.Drawing;
    }

    @Override
    public boolean isEmpty() {
        return mDrawing.isEmpty();
    }
}
