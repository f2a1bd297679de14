package de.brilaro.cewe.project.check.issues.base;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * A finding of a project check; null group for issues of the whole project.
 */
public interface Issue {
    GroupId getGroupId();
}
