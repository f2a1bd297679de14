package de.brilaro.cewe.project.check;

import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.concurrent.ForkedCollector;
import de.brilaro.core.lang.ProgressCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Checks a page document: every group (empty pages, empty placeholders, image resolution, access
 * and matrix, videos); a document without any filled area is reported as empty project.
 */
public final class ProjectCheck {
    private ProjectCheck() {
    }

    public static List<Issue> check(CheckContext context, ProjectDocument document, @Nullable ProgressCallback<Float> progress,
                                    @Nullable CollectorCallback<Issue> collector) throws InterruptedException {
        ForkedCollector<Issue> issues = new ForkedCollector<>();
        AtomicBoolean isEmptyProject = new AtomicBoolean(true);
        for (Group group : document.getGroups()) {
            GroupCheck.check(context, issues, group, isEmptyProject);
        }
        if (isEmptyProject.get()) {
            issues.add(new ProjectEmptyIssue());
        }
        return issues.collect(progress, collector);
    }
}
