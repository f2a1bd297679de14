package de.brilaro.cewe.applib.core.ui.task.prjcheck;

import android.content.Context;

import java.util.List;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;
import std.Procedure;

/**
 * Shows the results of the project check of a page product (book, calendar, card, postcard, poster ...): an empty
 * project ends the order; unreadable or missing photos are shown; warnings let the user look at them or go on.
 */
public final class ProjectCheckDialogPPM {

    private ProjectCheckDialogPPM() {
    }

    private static void message(Context context, String message, String button, Runnable onButton, Runnable onDismiss) {
        Dlg.buildMessage(context)
                .setMessage(message)
                .addButton(button, d -> {
                    d.dismiss();
                    if (onButton != null) {
                        onButton.run();
                    }
                })
                .setOnDismissListener((d, success) -> {
                    if (success && onDismiss != null) {
                        onDismiss.run();
                    }
                })
                .create().show();
    }

    /**
     * Shows the issues (on the main thread); without any, onContinue runs.
     *
     * @param gotoIssues shows the issues given in the project
     */
    public static void showIssues(UIController controller, CWProject project, List<Issue> issues, Procedure<List<Issue>> gotoIssues,
                                  Runnable onContinue, Runnable onAbort) {
        Context context = controller.getContext();
        main.run(() -> {
            if (Collections.any(issues, UtilIssue::isIssueEmptyProject)) {
                message(context, context.getString(R.string.check_empty_project), context.getString(R.string.button_okay), onAbort, onAbort);
            } else if (Collections.any(issues, UtilIssue::isIssueAccessDeniedError)) {
                List<Issue> denied = Collections.filter(issues, UtilIssue::isIssueAccessDeniedError);
                message(context, context.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, denied.size(), denied.size()),
                        context.getString(R.string.check_goto_first_page), () -> gotoIssues.apply(denied), onAbort);
            } else if (Collections.any(issues, UtilIssue::isIssueFileNotFoundError)) {
                List<Issue> missing = Collections.filter(issues, UtilIssue::isIssueFileNotFoundError);
                message(context, context.getString(R.string.check_missing_remove_nocount), context.getString(R.string.check_goto_first_page),
                        () -> gotoIssues.apply(missing), onAbort);
            } else if (Collections.any(issues, UtilIssue::isCriticalIssue)) {
                List<Issue> critical = Collections.filter(issues, UtilIssue::isCriticalIssue);
                message(context, context.getString(R.string.check_ppm_critical), context.getString(R.string.check_goto_first_page),
                        () -> gotoIssues.apply(critical), onAbort);
            } else if (!issues.isEmpty()) {
                Dlg.buildMessage(context)
                        .setMessage(context.getString(R.string.check_ppm_warnings))
                        .addButton(context.getString(R.string.check_goto_first_page), d -> {
                            d.dismiss();
                            gotoIssues.apply(issues);
                        })
                        .addButton(context.getString(R.string.check_ppm_order_anyway), d -> {
                            d.dismiss();
                            if (onContinue != null) {
                                onContinue.run();
                            }
                        })
                        .setOnDismissListener((d, success) -> {
                            if (success && onAbort != null) {
                                onAbort.run();
                            }
                        })
                        .create().show();
            } else if (onContinue != null) {
                onContinue.run();
            }
        });
    }
}
