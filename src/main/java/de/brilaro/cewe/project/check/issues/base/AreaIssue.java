package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * An issue of one area, with the planes (pages) the area lies on.
 */
public abstract class AreaIssue implements Issue {
    private final Area mArea;
    private final List<Plane> mAreaPlanes;

    protected AreaIssue(Area area, List<Plane> areaPlanes) {
        mArea = area;
        mAreaPlanes = areaPlanes;
    }

    public Area getArea() {
        return mArea;
    }

    public List<Plane> getAreaPlanes() {
        return mAreaPlanes;
    }

    @Override
    public GroupId getGroupId() {
        Group g = mArea.getParentGroup();
        return g == null ? null : g.getId();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mArea.getId() + " on " + getGroupId() + ")";
    }
}
