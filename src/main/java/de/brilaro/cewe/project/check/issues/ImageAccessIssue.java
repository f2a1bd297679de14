package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The image of an area could not be read.
 */
public class ImageAccessIssue extends AreaIssue implements AccessIssue {
    private final Id mId;
    private final Throwable mError;

    public ImageAccessIssue(Area area, List<Plane> areaPlanes, Id id, Throwable error) {
        super(area, areaPlanes);
        mId = id;
        mError = error;
    }

    @Override
    public Id getDataSourceId() {
        return mId;
    }

    @Override
    public Throwable getAccessError() {
        return mError;
    }
}
