package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;

/**
 * A page (plane of a group) without any content.
 */
public class PageEmptyIssue implements Issue {
    private final Group mGroup;
    private final Plane mPlane;

    public PageEmptyIssue(Group group, Plane plane) {
        mGroup = group;
        mPlane = plane;
    }

    public Group getGroup() {
        return mGroup;
    }

    public Plane getPlane() {
        return mPlane;
    }

    @Override
    public GroupId getGroupId() {
        return mGroup.getId();
    }

    @Override
    public String toString() {
        return "PageEmptyIssue(" + mGroup.getId() + ", " + (mPlane == null ? null : mPlane.getType()) + ")";
    }
}
