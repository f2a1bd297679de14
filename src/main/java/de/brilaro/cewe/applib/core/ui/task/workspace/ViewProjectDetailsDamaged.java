/*
 * Shows the details panel for a project marked as damaged and offers three actions: send a report,
 * repair, and delete. setProject reads the project's ids from its DTId and keeps the DTO for later
 * use, then shows the options on the UI thread. The send and repair handlers share the
 * mButtonsLocked flag, which lets only one click through until 500 ms after the handler returns.
 * Repair rebuilds the project into a new workspace project in the background. It then checks that
 * project's health in the index on the main thread, reports the outcome and closes the panel.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import com.brilaro.wiz.Repair;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;

public class ViewProjectDetailsDamaged extends ViewProjectDetails {
    public ViewProjectDetailsDamaged(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider) {
        super(controller, serviceProjects, analytics, mobileWarningInfoProvider);
        // The preview shows this error icon in place of a missing image.
        mPreview.setImageMissingResource(R.drawable.ic_error_outline_black_48dp);
    }

    @Override
    protected IOptions createOptions() {
        return new ErrorOptions();
    }

    protected class ErrorOptions extends OptionsBase {
        private View mOptionSendReport, mOptionRepairProject, mOptionDelete;
        @Nullable
        private String mRemoteProjectId, mLocalProjectId;
        /**
         * Holds the item from setProject so that repair and logDetails can read its local file; it
         * is null before setProject runs.
         */
        private DTO mDTO;

        protected ErrorOptions() {

        }

        @Override
        public void setProject(DTO item) throws InterruptedException {
            mDTO = item;
            // The id's last segment is the local id, and when there is more than one segment the
            // first is the remote id. For example, segments [r1, l7] give remote r1 and local l7,
            // while the single segment [l7] gives a null remote id.
            mLocalProjectId = item.get(DTId.class).assertOk().get().getLastSegment();
            if (item.get(DTId.class).assertOk().get().getSegmentCount() > 1) {
                mRemoteProjectId = item.get(DTId.class).assertOk().get().getSegment(0);
            } else {
                mRemoteProjectId = null;
            }
            isLoaded();
            // post moves the view changes onto the UI thread, because setProject may run on
            // another thread.
            post(() -> {
                mOptionSendReport.setVisibility(VISIBLE);
                mOptionRepairProject.setVisibility(VISIBLE);
                mOptionDelete.setVisibility(VISIBLE);
                setTextLine1(getContext().getString(R.string.pm_damaged_msg));
                setTextLine2(null);
            });
        }


        @Override
        protected void createOptions() {

            mOptionSendReport = option(R.string.pm_damaged_upload, this::onClickSendProject, null);

            mOptionRepairProject = option(R.string.pm_damaged_repair, this::onClickRepair, null);

            mOptionDelete = option(R.string.editor_contextmenu_delete, this::onClickDelete, null);


        }

        @Nullable
        private String getPrimaryProjectId() {
            if (mRemoteProjectId != null) {
                return mRemoteProjectId;
            }
            return mLocalProjectId;
        }


        private void onClickSendProject(View view) {
            // compareAndSet lets only one tap through, and a second tap is ignored while the flag
            // is set.
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                LoggerFactory.getLogger(getClass()).warn("customer has a broken project and wants to submit it to the service:");
                logDetails();

                // The zip is prepared on the calling thread before the lock release is scheduled.
                new ManagementTools(getController()).prepareProjectDirsZipForCrashReport();
            } finally {
                postDelayed(() -> mButtonsLocked.set(false), 500);
            }
        }

        private void onClickRepair(View view) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                LoggerFactory.getLogger(getClass()).warn("customer has a broken project and wants to repair it:");
                logDetails();


                // Without a local file, repair only logs the details and does nothing else; the
                // lock is still released by the finally block.
                File location = mDTO.get(DTLocalFile.class, null);
                // A fresh random id makes the repaired copy a new project instead of writing over
                // the damaged one.
                String projectId = UUID.randomUUID().toString();

                if (location != null) {
                    Task<Boolean> task = Task.create(Exec.inBackground(), () -> {

                        File workdir = null;
                        try {
                            // The project is opened here and closed after the repair. If an
                            // IOException occurs, a workdir that was already created is deleted,
                            // so no half-restored folder is left behind.
                            workdir = mServiceProjects.getWorkspace().startCustomProject(projectId, true);
                            LoggerFactory.getLogger(getClass()).warn("restoring project into: {}", projectId);
                            Repair repair = new Repair(location, workdir);
                            repair.repair(com.brilaro.wiz.Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
                            mServiceProjects.getWorkspace().stopCustomProject(projectId); // close project
                            return Result.ok(true);
                        } catch (IOException e) {
                            e.printStackTrace();

                            if (workdir != null) {
                                try {
                                    Files.delete(workdir); // clean up after the failed restore
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                        }
                    });

                    // The progress dialog cannot be cancelled and stays up while the background
                    // task runs.
                    Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
                    // This runs on the main thread. Repair counts as successful only when the task
                    // succeeded, the index loads, the new id resolves and its health status is OK;
                    // every other path shows the not-repaired message. The panel closes in every
                    // case, and the result is passed through unchanged.
                    task.whenDone(Exec.inMain(), (Function<Result<Boolean, ? extends Err<?>>, Result<Boolean, AsyncErr>>) result -> {
                        if (result.hasErr()) {
                            Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                        } else {
                            Result<DataSource, DSErr> dsResult = mServiceProjects.getWorkspace().getIndex();
                            // dtoResult is null when the index failed; the && on the next line
                            // short-circuits, so isOk is never called on null.
                            Result<DTO, DSErr> dtoResult = dsResult.isOk() ? DS.get(dsResult.get(), Id.create(dsResult.get().getId(), projectId)) : null;
                            if (dsResult.isOk() && dtoResult.isOk()) {
                                DTO dto = dtoResult.get();
                                if (dto.getAbstraction(DTProjectHealthStatus.class).isOk() && dto.getAbstraction(DTProjectHealthStatus.class).get().getValue() == DTProjectHealthStatus.ProjectHealthStatus.OK) {
                                    Dlg.showMessage(getContext(), R.string.editor_msg_project_repaired);
                                } else {
                                    Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                                }
                            } else {
                                Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                            }
                        }
                        parentCloseView();
                        return result;
                    });

                }
            } finally {
                // The lock is released 500 ms after the task starts, not when the task finishes.
                postDelayed(() -> mButtonsLocked.set(false), 500);
            }
        }


        /**
         * Everything is logged at warn level, so it sits right after the warning that came before
         * it.
         */
        private void logDetails() {
            LoggerFactory.getLogger(getClass()).warn("local project id: {}", mLocalProjectId);
            LoggerFactory.getLogger(getClass()).warn("remote project id: {}", mRemoteProjectId);
            LoggerFactory.getLogger(getClass()).warn("last failure: {}", mServiceProjects.getLastFailure(getPrimaryProjectId()));
            LoggerFactory.getLogger(getClass()).warn("location: {}", mDTO.get(DTLocalFile.class, null));
        }
    }
}
