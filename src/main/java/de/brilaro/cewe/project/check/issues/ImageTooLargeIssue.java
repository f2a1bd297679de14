package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.AreaIssue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.List;

/**
 * The image is too large to be decoded on this device.
 */
public class ImageTooLargeIssue extends AreaIssue {
    public ImageTooLargeIssue(Area area, List<Plane> areaPlanes) {
        super(area, areaPlanes);
    }
}
