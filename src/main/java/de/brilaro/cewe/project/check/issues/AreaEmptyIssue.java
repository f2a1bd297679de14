package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * A placeholder area without content; with a visible border the empty frame would be printed.
 */
public class AreaEmptyIssue extends AreaIssue {
    private final boolean mHasVisibleBorder;

    public AreaEmptyIssue(Area area, List<Plane> areaPlanes, boolean hasVisibleBorder) {
        super(area, areaPlanes);
        mHasVisibleBorder = hasVisibleBorder;
    }

    public boolean hasVisibleBorder() {
        return mHasVisibleBorder;
    }
}
