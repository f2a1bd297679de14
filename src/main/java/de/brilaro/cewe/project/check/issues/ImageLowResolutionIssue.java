package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * The image of an area is printed below the minimum resolution.
 */
public class ImageLowResolutionIssue extends AreaIssue {
    public ImageLowResolutionIssue(Area area, List<Plane> areaPlanes) {
        super(area, areaPlanes);
    }
}
