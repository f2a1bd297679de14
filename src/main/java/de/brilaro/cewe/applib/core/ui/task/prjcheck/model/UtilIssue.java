package de.brilaro.cewe.applib.core.ui.task.prjcheck.model;

import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.ImageMatrixIssue;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;

/**
 * Kinds of project check findings: those that keep a project from being ordered (an empty project, content that
 * cannot be read, a broken area or image placement) and the access errors among them.
 */
public final class UtilIssue {

    private UtilIssue() {
    }

    public static boolean isIssueEmptyProject(Issue issue) {
        return issue instanceof ProjectEmptyIssue;
    }

    /** A content the app may not read (refused permission or sign-in). */
    public static boolean isIssueAccessDeniedError(Issue issue) {
        return issue instanceof AccessIssue && UtilAccess.isAccessDeniedError(((AccessIssue) issue).getAccessError());
    }

    /** A content that is gone. */
    public static boolean isIssueFileNotFoundError(Issue issue) {
        return issue instanceof AccessIssue && UtilAccess.isFileNotFoundError(((AccessIssue) issue).getAccessError());
    }

    /**
     * @return true for a finding that keeps the project from being ordered; the others (low resolution, empty
     * areas or pages, emojis) are warnings
     */
    public static boolean isCriticalIssue(Issue issue) {
        return issue instanceof ProjectEmptyIssue || issue instanceof AccessIssue || issue instanceof AreaBrokenIssue
                || issue instanceof ImageMatrixIssue;
    }
}
