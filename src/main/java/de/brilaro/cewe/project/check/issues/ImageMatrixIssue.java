package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * The image does not cover its area (the area shows space beyond the image).
 */
public class ImageMatrixIssue extends AreaIssue {
    public ImageMatrixIssue(Area area, List<Plane> areaPlanes) {
        super(area, areaPlanes);
    }
}
