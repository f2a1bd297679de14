package de.brilaro.cewe.project.check.internal;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * Checks one area; {@link #supply()} runs later on a worker of the collector and returns the
 * issues found.
 */
public abstract class AreaCheckerBase {
    private final CheckContext mContext;
    private final List<Plane> mAreaPlanes;
    private final Area mArea;

    protected AreaCheckerBase(CheckContext context, List<Plane> areaPlanes, Area area) {
        mContext = context;
        mAreaPlanes = areaPlanes;
        mArea = area;
    }

    public CheckContext getContext() {
        return mContext;
    }

    public List<Plane> getAreaPlanes() {
        return mAreaPlanes;
    }

    public Area getArea() {
        return mArea;
    }

    public abstract List<Issue> supply() throws InterruptedException;
}
