package de.brilaro.cewe.project.check.internal;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.ImageAccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.None;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Checks an image area that shows the QR code of a video: the area must belong to exactly one
 * video (AREA_SET_META marker with a matching PropertiesVideo) and the video must be readable.
 */
public class VideoChecker extends AreaCheckerBase {

    public VideoChecker(CheckContext context, List<Plane> planes, Area area) {
        super(context, planes, area);
    }

    @Override
    public List<Issue> supply() throws InterruptedException {
        List<Issue> issues = new ArrayList<>();
        List<String> sets = getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).asList();
        if (sets.size() != 1) {
            issues.add(new AreaBrokenIssue(getArea(), getAreaPlanes(),
                    new IllegalStateException("qr code area must belong to exactly one video, has " + sets)));
            return issues;
        }
        Group group = getArea().getParentGroup();
        PropertiesVideo video = group == null ? null
                : group.getParentDocument().getProperties(PropertiesVideo.class, sets.get(0));
        Id videoId = video == null ? null : video.getVideoURI();
        if (videoId == null) {
            issues.add(new AreaBrokenIssue(getArea(), getAreaPlanes(), new IllegalStateException("no video for " + sets.get(0))));
            return issues;
        }
        Result<None, DSErr> access = UtilAccess.checkAccess(getContext().getDSPool(), videoId);
        if (access.hasErr()) {
            issues.add(new ImageAccessIssue(getArea(), getAreaPlanes(), videoId, access.getErr().asException()));
        }
        return issues;
    }
}
