package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;

import std.datasource.abstractions.dao.Id;

/**
 * The render view of an SVG area (also a calendar grid).
 */
public class PPMRSVG extends PPMRObject implements RSVG {
    private final AreaSVG mSvg;
    private final RType mType;

    public PPMRSVG(AreaSVG svg, RType type) {
        super(svg.getArea());
        mSvg = svg;
        mType = type;
    }

    @Override
    public Id getFile() {
        return mSvg.getSVG();
    }

    @Override
    public void getInnerMatrix(float[] dst) {
        mSvg.getInnerMatrix(dst);
    }

    @Override
    public RType getType() {
        return mType;
    }

    @Override
    public boolean isEmpty() {
        return mSvg.isEmpty();
    }
}
