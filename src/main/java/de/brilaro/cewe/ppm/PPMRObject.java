package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

/**
 * The render view of an area of a page document: rectangle, rotation, decoration and border come
 * from the area.
 */
public abstract class PPMRObject implements RObject {
    private final Area mArea;

    protected PPMRObject(Area area) {
        mArea = area;
    }

    public Area getArea() {
        return mArea;
    }

    @Override
    public String getId() {
        return mArea.getId();
    }

    @Override
    public float getLeft() {
        return mArea.getLeft();
    }

    @Override
    public float getTop() {
        return mArea.getTop();
    }

    @Override
    public float getWidth() {
        return mArea.getWidth();
    }

    @Override
    public float getHeight() {
        return mArea.getHeight();
    }

    @Override
    public float getRotation() {
        return mArea.getRotation();
    }

    @Override
    public AreaDecoration getDecoration() {
        return mArea.getAbstraction(AreaDecoration.class);
    }

    @Override
    public BorderSettings getBorderSettings() {
        return mArea.hasAbstraction(AreaBorder.class) ? mArea.getAbstraction(AreaBorder.class).getBorderSettings() : null;
    }

    @Override
    public boolean isFixedBorder() {
        return true;
    }
}
