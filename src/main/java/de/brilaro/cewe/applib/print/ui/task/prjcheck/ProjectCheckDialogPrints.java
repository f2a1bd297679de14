/*
 * Turns a list of project check issues into at most one message dialog or a direct continuation,
 * checking issue kinds in a fixed priority: empty project, then access denied, then file not
 * found. Each dialog's button either aborts or hands the matching issues to gotoIssues. A
 * dismissal reported as successful runs onAbort.
 */
package de.brilaro.cewe.applib.print.ui.task.prjcheck;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;

import java.util.List;

import javax.annotation.Nullable;

import std.Procedure;

/**
 * Shows the results of the project check for prints projects.
 */
public class ProjectCheckDialogPrints {

    /**
     * The button first dismisses the dialog and then runs onButton. onDismiss runs only when the
     * dismiss listener reports success. Either runnable may be null.
     */
    private static void showMessage(Context context, String message, String button, @Nullable Runnable onButton, @Nullable Runnable onDismiss) {
        Dlg.buildMessage(context)
                .setCancelable(true)
                .setMessage(message)
                .addButton(button, (d) -> {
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
                .create()
                .show();
    }

    /**
     * Shows the given issues.
     */
    public static void showIssues(final UIController controller, final CWProject project, List<Issue> issues, final Procedure<List<Issue>> gotoIssues, final Runnable onContinue, final Runnable onAbort) {
        final Context context = controller.getContext();

        // Only the first matching kind is shown: issues holding both access-denied and not-found
        // entries produce just the access-denied message.
        main.run(() -> {
            if (Collections.any(issues, UtilIssue::isIssueEmptyProject)) {
                // Both the button and a successful dismissal abort here, so an empty project never
                // reaches gotoIssues or onContinue.
                showMessage(context, context.getString(R.string.check_empty_project), context.getString(R.string.button_okay), onAbort, onAbort);

            } else if (Collections.any(issues, UtilIssue::isIssueAccessDeniedError)) {
                List<Issue> accessDeniedErrors = Collections.filter(issues, UtilIssue::isIssueAccessDeniedError);
                // The filtered count both selects the plural form and fills the message; for
                // example, 3 unreadable files give the plural text formatted with 3. The button
                // hands exactly those issues to gotoIssues.
                showMessage(context, context.getResources().getQuantityString(R.plurals.pb_check_files_could_not_access, accessDeniedErrors.size(), accessDeniedErrors.size()), context.getString(R.string.check_goto_first_page), () -> gotoIssues.apply(accessDeniedErrors), onAbort);

            } else if (Collections.any(issues, UtilIssue::isIssueFileNotFoundError)) {
                List<Issue> notFound = Collections.filter(issues, UtilIssue::isIssueFileNotFoundError);
                showMessage(context, context.getString(R.string.check_missing_remove_nocount), context.getString(R.string.button_okay), () -> gotoIssues.apply(notFound), onAbort);

            } else if (onContinue != null) {
                onContinue.run();
            }
        });
    }


}
