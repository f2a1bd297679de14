package de.brilaro.cewe.applib.calendar.ui.task.prjcheck;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;

import java.util.List;

import std.Procedure;

/**
 * Shows the results of the project check of a calendar: as for every page product.
 */
public class ProjectCheckDialogCalendar {

    private ProjectCheckDialogCalendar() {
    }

    public static void showIssues(UIController controller, CWProject project, List<Issue> issues, Procedure<List<Issue>> gotoIssues,
                                  Runnable onContinue, Runnable onAbort) {
        ProjectCheckDialogPPM.showIssues(controller, project, issues, gotoIssues, onContinue, onAbort);
    }
}
