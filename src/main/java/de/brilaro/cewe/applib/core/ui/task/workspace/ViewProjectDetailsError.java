/*
 * Shows the details panel for a project in an error state and offers retry, send report and
 * unlock. setProject resolves the project's local and remote ids and stores the last recorded
 * failure so that retry can use it. It then shows the options on the UI thread. Send report first
 * asks for confirmation, then runs a background task that submits a crash report through
 * ServiceAndroidCrashUI and shows the tracking numbers or a failure message. All handlers share
 * the mButtonsLocked flag to reject repeated taps.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

public class ViewProjectDetailsError extends ViewProjectDetails {
    public ViewProjectDetailsError(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider) {
        super(controller, serviceProjects, analytics, mobileWarningInfoProvider);
    }

    @Override
    protected IOptions createOptions() {
        return new ErrorOptions();
    }

    protected class ErrorOptions extends OptionsBase {
        private View mOptionRetry, mOptionSendReport, mOptionUnlock;
        @Nullable
        private Throwable mFailReason;
        @Nullable
        private String mRemoteProjectId, mLocalProjectId;

        protected ErrorOptions() {

        }

        @Override
        public void setProject(DTO item) throws InterruptedException {
            // The same id parsing as in the damaged panel: the last segment is the local id, and
            // the first segment is the remote id when there are at least two segments.
            mLocalProjectId = item.get(DTId.class).assertOk().get().getLastSegment();
            if (item.get(DTId.class).assertOk().get().getSegmentCount() > 1) {
                mRemoteProjectId = item.get(DTId.class).assertOk().get().getSegment(0);
            } else {
                mRemoteProjectId = null;
            }
            // The failure is looked up by the remote id when there is one, otherwise by the local
            // id, and an empty result becomes null.
            mFailReason = mServiceProjects.getLastFailure(getPrimaryProjectId()).asNullable();
            isLoaded();
            post(() -> {
                mOptionRetry.setVisibility(VISIBLE);
                mOptionSendReport.setVisibility(VISIBLE);
                mOptionUnlock.setVisibility(VISIBLE);
                setTextLine1(getContext().getString(R.string.editor_contextmenu_error));
                setTextLine2(null);
            });
        }


        @Override
        protected void createOptions() {

            mOptionRetry = option(R.string.editor_contextmenu_error_retry, this::onClickRetry, null);

            mOptionSendReport = option(R.string.editor_contextmenu_error_send, this::onClickSendReport, null);

            mOptionUnlock = option(R.string.editor_contextmenu_error_unlock, this::onClickUnlock, null);


        }

        @Nullable
        private String getPrimaryProjectId() {
            if (mRemoteProjectId != null) {
                return mRemoteProjectId;
            }
            return mLocalProjectId;
        }

        private void onClickRetry(View view) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                // Retry is handed to ViewProject.onRetry with the failure stored in setProject,
                // not a fresh lookup. The panel then closes.
                ViewProject.onRetry(getContext(), mServiceProjects, getPrimaryProjectId(), mFailReason);
                parentCloseView();
            } finally {
                postDelayed(() -> mButtonsLocked.set(false), 500);
            }
        }

        private void onClickSendReport(View view) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                // Nothing is sent until the user presses the send button. The lock is released 500
                // ms after the dialog appears, whether or not the user confirms.
                DialogBuilderMessage db = Dlg.buildMessage(getContext());
                db.setMessage(ViewProjectDetailsError.this.getContext().getResources()
                        .getString(R.string.online_projects_error_report_dialog_msg));
                db.addButton(ViewProjectDetailsError.this.getContext().getString(R.string.libwdy1_CrashHandler_send_now), dialog -> {
                    dialog.dismiss();
                    Task<List<ServiceAndroidCrashUI.Submission>> task = submitSilently();
                    // Runs on the main thread. On success the submission ids are joined with
                    // commas, so ids A1 and B2 become "A1, B2" in the tracking-number message.
                    task.whenDone(Exec.inMain(), (Function<Result<List<ServiceAndroidCrashUI.Submission>, ? extends Err<?>>, Result<List<ServiceAndroidCrashUI.Submission>, AsyncErr>>) result -> {
                        DialogBuilderMessage resultDb;
                        if (result.isOk()) {
                            List<ServiceAndroidCrashUI.Submission> ids = result.get();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < ids.size(); i++) {
                                if (i > 0) {
                                    sb.append(", ");
                                }
                                sb.append(ids.get(i).getId());
                            }
                            resultDb = Dlg.buildMessage(getContext());
                            resultDb.setMessage(ViewProjectDetailsError.this.getContext().getResources().getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, sb.toString()));
                            resultDb.addButtonClose(Dialog::dismiss).create().show();
                        } else {
                            resultDb = Dlg.buildMessage(getContext());
                            resultDb.setMessage(ViewProjectDetailsError.this.getContext().getString(de.brilaro.android.core.R.string.libwdy1_CrashHandler_sendUnsuccesful));
                            resultDb.addButtonClose(Dialog::dismiss).create().show();
                        }
                        // The callback returns Result.none instead of passing the submission
                        // result on.
                        return Result.none();
                    });
                    // The progress dialog is attached after the completion callback is registered.
                    Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
                }).create().show();
            } finally {
                postDelayed(() -> mButtonsLocked.set(false), 500);
            }
        }

        private void onClickUnlock(View view) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                mServiceProjects.cancel(getPrimaryProjectId());
                parentCloseView();
            } finally {
                // Unlike the other handlers, unlock releases the lock at once instead of after 500
                // ms.
                mButtonsLocked.set(false);
            }
        }


        /**
         * Turns the callback-based crash service into a blocking background task. The submission
         * callback fills the future, and the background thread waits on future.get. A failed
         * submission sets null, which is turned into an error result, and an interrupt or
         * execution failure while waiting also becomes an error.
         */
        private Task<List<ServiceAndroidCrashUI.Submission>> submitSilently() {
            return TaskWithProgress.create(Exec.inBackground(), () -> {
                SettableFuture<List<ServiceAndroidCrashUI.Submission>> future = SettableFuture.create();

                Services.runOnce(mController, ServiceAndroidCrashUI.class, serviceAndroidCrashUI -> {
                    // The synthetic RuntimeException is the throwable attached to the submitted
                    // report.
                    serviceAndroidCrashUI.submitSilently(Thread.currentThread(), new RuntimeException("Crashed to submit information on locked project")).whenDone(Exec.inBackground(), result -> {
                        if (result.isOk()) {
                            future.set(result.get());
                        } else {
                            future.set(null);
                        }
                        return result;
                    });
                });

                try {
                    List<ServiceAndroidCrashUI.Submission> submissions = future.get();
                    if (submissions == null) {
                        return Result.err(DSErr.auto(new IllegalStateException("Crash report submission failed")));
                    }
                    return Result.ok(submissions);
                } catch (InterruptedException | ExecutionException e) {
                    return Result.err(DSErr.auto(e));
                }
            });
        }
    }
}
