package de.brilaro.cewe.project.check.issues;

import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The project holds nothing to order.
 */
public class ProjectEmptyIssue implements Issue {
    @Override
    public GroupId getGroupId() {
        return null;
    }

    @Override
    public String toString() {
        return "ProjectEmptyIssue";
    }
}
