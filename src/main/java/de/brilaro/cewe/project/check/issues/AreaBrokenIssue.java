package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * An area whose content is inconsistent and cannot be produced.
 */
public class AreaBrokenIssue extends AreaIssue {
    private final Throwable mCause;

    public AreaBrokenIssue(Area area, List<Plane> areaPlanes, Throwable cause) {
        super(area, areaPlanes);
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }
}
