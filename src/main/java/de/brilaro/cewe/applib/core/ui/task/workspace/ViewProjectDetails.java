/*
 * Shows one selected project as a split view, with a preview image in one column and its name,
 * date and action buttons in the other. setProject records the selection in mCurrent under the
 * view's monitor and starts a background task. That task first waits for the task it replaces,
 * then fills the options panel and then the preview. Each panel inflates its layout through
 * UIController.asyncViewInit, attaches it on the main thread through post, and raises its own
 * mLoaded flag, which background code waits for with isLoaded. The preview also waits for
 * mMeasured, set in onMeasure, so the image size is known before loading; the action buttons share
 * mButtonsLocked so one action runs at a time.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.SplitView23;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The view is its own column container (mColumns is this): Preview puts its layout on the left
 * side and the options panel puts its layout on the right side, each with weight 1.
 */
public class ViewProjectDetails extends SplitView23 {
    /**
     * Placeholder drawable for a preview that cannot be loaded; loadProjectPreviewOrError also
     * uses it when it is given resource 0.
     */
    public static final int DEFAULT_IMAGE_MISSING_RESOURCE = R.drawable.ic_crop_original_black_48dp;
    /**
     * Starts as a settable task already holding Result.none(), so the first setProject has a task
     * to interrupt and await.
     */
    Task mSetProject = Task.SettableTask.create(Result.none());
    ServiceProjects mServiceProjects;
    AbsAnalyticsCewe mAnalytics;
    AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
    UIController mController;
    /**
     * The project now shown, or null for none; setProject replaces the whole object, and the click
     * handlers read the reference under the view's monitor.
     */
    CurrentData mCurrent;
    SplitView23 mColumns;
    /**
     * The post override sends every runnable of this class through this main-looper handler, so
     * posted UI work runs on the main thread whether or not the view is attached yet.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by onMeasure after the preview layout is attached and measured; isMeasured blocks
     * on it, and the shown code never clears it.
     */
    AtomicBoolean mMeasured = new AtomicBoolean(false);
    /**
     * Built from a string resource during the options panel's asynchronous init, and passed to the
     * restore action.
     */
    SimpleDateFormat mSdf;
    /**
     * Shared by every action button: a handler proceeds only if its compareAndSet takes the lock,
     * so a second tap while an action runs is ignored.
     */
    protected AtomicBoolean mButtonsLocked = new AtomicBoolean(false);
    CWWorkspace mWorkspace;
    ViewPleaseWait mViewPleaseWait;
    View mWaitFadeLayer;
    Preview mPreview;
    IOptions mOptions;


    /**
     * Contract for the right-hand panel; setProject is called on the background task thread, may
     * block, and throws InterruptedException when a newer selection cancels the task.
     */
    public interface IOptions {

        @NotInMain
        void setProject(DTO projectDTO) throws InterruptedException;
    }

    /**
     * Sets up the wait overlay first, then creates the preview and options panels; the panels
     * build their layouts asynchronously and attach them later.
     */
    public ViewProjectDetails(UIController controller, ServiceProjects projects, AbsAnalyticsCewe analytics, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider) {
        super(controller.getContext());
        mController = controller;
        // Must be set before setSplitRatio below, which calls through mColumns.
        mColumns = this;
        mServiceProjects = projects;
        mWorkspace = projects.getWorkspace();
        setSplitRatio();
        mAnalytics = analytics;
        mMobileWarningInfoProvider = mobileWarningInfoProvider;
        mViewPleaseWait = new ViewPleaseWait(getContext());
        // Both overlay layers consume every touch, so taps never reach the views below while the
        // overlay is visible.
        mViewPleaseWait.setOnTouchListener((v, event) -> true);
        mViewPleaseWait.setOnClickListener((v) -> {
        });
        mWaitFadeLayer = new View(getContext());
        mWaitFadeLayer.setOnTouchListener((v, event) -> true);
        mWaitFadeLayer.setOnClickListener((v) -> {
        });
        // ARGB black with alpha 0x66 (102 of 255, about 40%), darkening the content under the
        // spinner.
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mViewPleaseWait);
        // The overlay starts hidden; showWait later raises it above the other children.
        hideWait();


        // The panels are created under the view's monitor; Preview's asynchronous init takes the
        // same monitor before posting its attach, so it cannot get that far until the constructor
        // has assigned both fields.
        synchronized (this) {
            mPreview = new Preview();
            mPreview.setImageMissingResource(DEFAULT_IMAGE_MISSING_RESOURCE);
            mOptions = createOptions();
        }
    }


    /**
     * Clears the selection without interrupting the running task; afterwards a setProject with the
     * old id is no longer skipped as a repeat.
     */
    protected void resetCurrent() {
        mCurrent = null;
    }

    /**
     * Display an overlay with a please wait time chaser.
     */
    protected void showWait() {
        // bringToFront moves a child to the end of the child order so it draws over children added
        // later; the fade layer goes first and the spinner then goes above it.
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);
        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);
    }

    /**
     * Hide the please wait overlay.
     */
    protected void hideWait() {
        // INVISIBLE keeps both layers in the layout, so showing them again needs no new layout
        // pass for their size.
        mWaitFadeLayer.setVisibility(INVISIBLE);
        mViewPleaseWait.setVisibility(INVISIBLE);
    }


    /**
     * A landscape tablet gets a 3:2 split and all other screens 1:1; for example 1920x1200 on a
     * tablet gives 3:2, while 1200x1920 gives 1:1.
     */
    private void setSplitRatio() {
        if (isLandscapeTablet()) {
            mColumns.setSplitRatio(3, 2);
        } else {
            mColumns.setSplitRatio(1, 1);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The split is recomputed on each configuration change, as rotation swaps the display
        // width and height that isLandscapeTablet compares.
        setSplitRatio();
    }

    private boolean isLandscapeTablet() {

        // Landscape is taken from the display metrics, not the configuration; a square display
        // counts as not landscape.
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels && UIProperties.IsScreenTablet();
    }

    /**
     * Get the controller of the UI.
     *
     * @return the controller, cannot be null.
     */
    protected UIController getController() {
        return mController;
    }

    /**
     * True only after the preview layout was attached and its image frame has been measured with a
     * nonzero height.
     */
    protected boolean allLoaded() {
        return mPreview.mLoaded.get() && mPreview.mImageFrame != null && mPreview.mImageFrame.getMeasuredHeight() > 0;
    }


    /**
     * Decides purely from the prefix of the DTO's data source id; setProject applies the same
     * prefix test to the project id's data source id.
     */
    public static boolean isOnlineProject(DTO projectDTO) {
        String dataSourceId = projectDTO.getDataSourceId();
        return dataSourceId.startsWith("cmp-only-project");
    }


    /**
     * Synchronized on the view, so selection changes are applied one at a time; null clears the
     * selection.
     */
    public synchronized void setProject(DTO projectDTO) {
        final Id projectId;
        if (projectDTO != null) {
            projectId = projectDTO.get(DTId.class).get();
        } else {
            projectId = null;
        }

        // The same id as the current one is a no-op, even if the DTO object differs, so its
        // contents are not reloaded.
        if (mCurrent != null && projectId != null && projectId.equals(mCurrent.projectId)) {
            return;
        }

        // Clearing when nothing is shown needs no task.
        if (projectId == null && mCurrent == null) {
            return;
        }
        // The running task is interrupted before it is replaced, so it stops at its next interrupt
        // check or blocking wait.
        mSetProject.interrupt();
        if (projectId != null) {
            CurrentData cd = new CurrentData();
            cd.projectDTO = projectDTO;
            cd.projectId = projectId;
            // For id segments [a, b, c], a local project gets primaryId "c" and its remote id, or
            // null when that is empty, as secondaryId; an online project gets primaryId "a" and
            // secondaryId "c".
            if (!projectId.getDataSourceId().startsWith("cmp-only-project")) {
                cd.primaryId = projectId.getLastSegment();
                cd.secondaryId = projectDTO.get(DTRemoteProjectId.class).get("");
                if (cd.secondaryId.isEmpty()) cd.secondaryId = null;

                cd.online = false;
            } else {
                cd.primaryId = projectId.getSegment(0);
                cd.secondaryId = projectId.getLastSegment();
                cd.online = true;
            }
            mCurrent = cd;
        } else {
            mCurrent = null;
        }
        // Captured before mSetProject is reassigned, so the new task awaits the old one and not
        // itself.
        Task prevTask = mSetProject;

        // The new task first waits for the one it replaces, which has just been interrupted, so
        // the two never update the views at the same time. An interrupt of the awaited task comes
        // back as an Interrupted error, which is logged. This task passes it on wrapped only if it
        // was itself interrupted.
        mSetProject = Task.create(Exec.inBackground(), () -> {
            try {
                // wait for the previous task before applying the new project
                Result awaited = prevTask.await();
                // Only an Interrupted error of the previous task is logged here; any other result
                // of it is ignored and the new project is applied.
                if (awaited.hasErr() && ((AsyncErr) awaited.getErr()).getType() == AsyncErr.AsyncErrType.Interrupted) {
                    // if we get a cancel, it was obsolete
                    awaited.logErr();
                    if (Thread.currentThread().isInterrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, (Err) awaited.getErr()));
                    }
                }

                try {
                    // Options are filled before the preview; each call first waits for its own
                    // panel layout, and both receive the same DTO, which may be null.
                    mOptions.setProject(projectDTO);
                    mPreview.setProject(projectDTO);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                }
            } catch (Throwable t) {
                // Printed and rethrown, so the failure still ends the task.
                t.printStackTrace();
                throw t;
            }

            return Result.none();
        });
    }

    @Override
    public boolean post(Runnable action) {
        boolean result = mHandler.post(action);
        if (!result) {
            throw new RuntimeException();
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // allLoaded reads the image frame's height from an earlier measure pass, so mMeasured is
        // released only on a pass after the frame has already been measured with a nonzero height.
        boolean c = allLoaded();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getSize(heightMeasureSpec) > 0 && c) {
            if (!mMeasured.get()) {
                // Setting and notifying under the monitor means a waiter in isMeasured cannot miss
                // the signal between its check and its wait.
                synchronized (mMeasured) {
                    mMeasured.set(true);
                    mMeasured.notifyAll();
                }

            }
        }
    }

    /**
     * Blocks the calling thread until onMeasure has released mMeasured; the loop guards against
     * spurious wakeups. On the main thread it would block the thread that runs onMeasure, so only
     * the background task calls it.
     */
    protected void isMeasured() throws InterruptedException {
        if (mMeasured.get()) {
            return;
        }
        synchronized (mMeasured) {
            while (!mMeasured.get()) {
                mMeasured.wait();
            }
        }
    }


    /**
     * Hook for the right-hand panel; the default allows renaming. It is called from the
     * constructor, so an override runs before the subclass's own field initializers.
     */
    protected IOptions createOptions() {
        return new Options(true);
    }


    /**
     * The right-hand panel with eight action rows, shown or hidden per project in setProject.
     */
    protected class Options extends OptionsBase {
        private boolean mRenamingAllowed;

        private View mOptionEdit;
        private View mOptionDuplicate;
        private View mOptionDelete;
        private View mOptionRestore;
        private View mOptionExport;
        private View mOptionRename;
        private View mOptionUpload;
        private View mOptionDownload;

        Options(boolean renamingAllowed) {
            mRenamingAllowed = renamingAllowed;
        }

        /**
         * Runs inside the panel's asynchronous init; old rows are removed first, and each option
         * call queues its own add, so the rows appear in this order.
         */
        @Override @NotInMain protected void createOptions() {
            if (mOptionsLayout != null) mOptionsLayout.removeAllViews();
            mOptionEdit = option(R.string.open, this::onClickEdit, null);
            mOptionDuplicate = option(R.string.pm_action_cloneproject, this::onClickDuplicate, null);
            mOptionDelete = option(R.string.editor_contextmenu_delete, this::onClickDelete, null);
            mOptionRestore = option(R.string.pm_action_restore, this::onClickRestore, null);
            mOptionExport = option(R.string.pm_action_export, this::onClickExport, null);
            mOptionUpload = option(R.string.online_projects_upload, this::onClickUpload, null);
            mOptionRename = option(R.string.pm_action_rename, this::onClickRename, null);
            mOptionDownload = option(R.string.online_projects_download, this::onClickDownload, null);
        }

        /**
         * Waits for the panel layout, posts a reset that clears the texts and hides every row,
         * then works out the new state off the main thread and posts it; the cancel flag turns
         * queued posts into no-ops once this call is interrupted.
         */
        @Override @NotInMain public void setProject(DTO projectDTO) throws InterruptedException {
            AtomicBoolean cancel = new AtomicBoolean(false);
            try {
                isLoaded();
                post(() -> {
                    synchronized (Options.this) {
                        if (cancel.get()) {

                            return;
                        }
                        setTextLine1(null);
                        setTextLine2(null);


                        mOptionExport.setVisibility(GONE);
                        mOptionRestore.setVisibility(GONE);
                        mOptionDelete.setVisibility(GONE);
                        mOptionDuplicate.setVisibility(GONE);
                        mOptionEdit.setVisibility(GONE);
                        mOptionUpload.setVisibility(GONE);
                        mOptionRename.setVisibility(GONE);
                        mOptionDownload.setVisibility(GONE);
                    }
                });
                // Checked after queuing the reset, so an interrupted call leaves the panel cleared
                // rather than filled.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                final CurrentData cd;
                // The reference is copied under the view's monitor, and the fields of the copied
                // object are used from then on.
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                // With no selection the panel stays as the reset left it: empty texts and no rows.
                if (cd != null) {

                    // Online projects show only Delete and Download; local ones show Edit,
                    // Duplicate, Export and Delete, plus Upload when a source with id
                    // "SourceCWCloud" exists, Rename when mRenamingAllowed is set, and Restore
                    // with two or more snapshots.
                    final int editVisibility = cd.online ? GONE : VISIBLE;
                    final int duplicateVisibility = cd.online ? GONE : VISIBLE;
                    final int exportVisibility = cd.online ? GONE : VISIBLE;
                    final int uploadVisibility = (cd.online || !SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) ? GONE : VISIBLE;
                    final int renameVisibility = cd.online || !mRenamingAllowed ? GONE : VISIBLE;
                    final int downloadVisibility = cd.online ? VISIBLE : GONE;

                    // A project without a display name is shown with the unnamed-project title.
                    String projectDescription = projectDTO.get(DTDisplayName.class, "");
                    if (projectDescription.isEmpty()) {
                        projectDescription = getContext().getString(R.string.as_title_project_unnamed);
                    }

                    final String title = projectDescription;
                    final String date = ViewProject.getProjectDescription(getContext(), projectDTO);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    final int restoreVisibility;
                    // The snapshot lookup runs only for local projects because of the short
                    // circuit; with one snapshot Restore stays hidden, with three it is shown.
                    if (cd.online || ViewProjectLocal.getSnapshots(getContext(), mServiceProjects, cd.primaryId).size() < 2) {
                        restoreVisibility = GONE;
                    } else {
                        restoreVisibility = VISIBLE;
                    }
                    post(() -> {
                        synchronized (this) {
                            if (cancel.get()) {
                                return;
                            }
                            setTextLine1(date);
                            setTextLine2(title);


                            mOptionDelete.setVisibility(VISIBLE);
                            mOptionEdit.setVisibility(editVisibility);
                            mOptionDuplicate.setVisibility(duplicateVisibility);
                            mOptionRestore.setVisibility(restoreVisibility);
                            mOptionExport.setVisibility(exportVisibility);
                            mOptionUpload.setVisibility(uploadVisibility);
                            mOptionRename.setVisibility(renameVisibility);
                            mOptionDownload.setVisibility(downloadVisibility);
                        }
                    });
                }
            } catch (InterruptedException ie) {
                // Setting cancel before rethrowing keeps posts already queued by this call from
                // overwriting what a newer call shows.
                cancel.set(true);
                throw ie;
            }
        }


        /**
         * Starts the download of the online project by its primaryId; the lock is released in
         * finally as soon as the call returns.
         */
        void onClickDownload(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                final CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd != null) {
                    ViewProjectRemote.onClickDownload(getContext(), mMobileWarningInfoProvider, mServiceProjects, mAnalytics, cd.primaryId);
                    parentCloseView();
                }
            } finally {
                mButtonsLocked.set(false);
            }
        }

        /**
         * The lock stays taken until openWorkspaceProject runs its callback, and is released 500
         * ms after that; with no selection, or when something throws, it is released at once.
         */
        void onClickEdit(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd != null) {
                    AbsUIS uis = (AbsUIS) mController.getCurrentUIS();
                    uis.openWorkspaceProject(mWorkspace, cd.primaryId, () -> {
                        postDelayed(() -> {
                            mButtonsLocked.set(false);
                        }, 500);

                    });
                } else {
                    mButtonsLocked.set(false);
                }
            } catch (Throwable t) {
                mButtonsLocked.set(false);
                throw t;
            }
        }

        /**
         * Clones the project under the name from the pm_copy_of string; the lock is released 500
         * ms later, also on the early return.
         */
        void onClickDuplicate(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null || cd.primaryId == null) {
                    return;
                }
                ProjectType.fromId(cd.projectDTO.get(DTProjectType.class, ""));

                String projectName = getContext().getString(R.string.pm_copy_of);
                mServiceProjects.clone(cd.primaryId, Optional.some(projectName));


                parentCloseView();
            } finally {
                postDelayed(() -> {
                    mButtonsLocked.set(false);
                }, 500);
            }
        }

        /**
         * The snapshots are looked up again at click time and passed with the date format to the
         * restore flow, which closes the view through parentCloseView.
         */
        void onClickRestore(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null) {
                    return;
                }
                ViewProjectLocal.onRestore(getContext(),
                        mServiceProjects,
                        cd.projectDTO,
                        cd.primaryId,
                        ViewProjectLocal.getSnapshots(getContext(), mServiceProjects, cd.primaryId),
                        mSdf,
                        mAnalytics,
                        ViewProjectDetails.this::parentCloseView);
            } finally {
                postDelayed(() -> {
                    mButtonsLocked.set(false);
                }, 500);
            }
        }

        /**
         * Hands the export to ViewProjectLocal with parentCloseView as the close callback; the
         * lock is released 500 ms later.
         */
        void onClickExport(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null) {
                    return;
                }
                ViewProjectLocal.onExport(getContext(), cd.projectDTO, cd.primaryId, mAnalytics, mServiceProjects, ViewProjectDetails.this::parentCloseView);
            } finally {
                postDelayed(() -> {
                    mButtonsLocked.set(false);
                }, 500);
            }
        }

        /**
         * Unlike most actions, upload releases the lock in finally as soon as the call returns,
         * without the 500 ms delay.
         */
        void onClickUpload(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null) {
                    return;
                }
                ViewProjectLocal.onUpload(getContext(), cd.primaryId, mMobileWarningInfoProvider, mServiceProjects, mAnalytics, ViewProjectDetails.this::parentCloseView);
            } finally {
                mButtonsLocked.set(false);
            }
        }

        /**
         * Hands the rename to ViewProjectLocal; the lock is released 500 ms after the call
         * returns.
         */
        void onClickRename(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null) {
                    return;
                }
                ViewProjectLocal.onRename(getContext(), cd.projectDTO, cd.primaryId, mServiceProjects, ViewProjectDetails.this::parentCloseView);
            } finally {
                postDelayed(() -> {
                    mButtonsLocked.set(false);
                }, 500);

            }
        }


    }

    /**
     * An online project's preview comes from ViewProjectRemote by the id's first segment. A local
     * project's teaser image is decoded from its own data source, scaled to fit the target size,
     * and the data source is destroyed in finally on every path.
     */
    public static IBitmap loadProjectPreview(DTO projectDTO, ServiceProjects projects, int targetWidth, int targetHeight) throws Exception {
        if (isOnlineProject(projectDTO)) {
            return ViewProjectRemote.loadPreview(projects, projectDTO.get(DTId.class).get().getSegment(0));
        } else {
            String projectId = projectDTO.get(DTId.class).get().getLastSegment();
            DataSource dataSource = projects.getWorkspace().loadProjectDataSource(projectId).get();

            try {
                // The pool wraps the project data source and uses the shared VFS cache.
                DataSourcePool pool = DataSourcePool.create(dataSource);
                pool.setCache(VFS.getCache());
                BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), targetWidth, targetHeight)
                        .execute(pool, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID).toId("data" + projectId), StandardBitmapLoader.SLOPPY);
                IBitmap bitmapObj = result.getBitmap().asNullable();
                if (bitmapObj == null) {
                    // On a failed decode only the first decoder error is looked at; if its trace
                    // holds an InterruptedException it becomes a plain InterruptedException,
                    // otherwise it is logged and thrown.
                    DecErr err = result.getDecoderError().get(0);
                    Err.ErrException e = err.asException();
                    if (Objects.traceContains(e, InterruptedException.class)) {
                        throw new InterruptedException();
                    } else {
                        Log.e(ViewProjectDetails.class, "Failed to load preview for " + projectId);
                        throw e;
                    }
                } else if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                return bitmapObj;
            } finally {
                Lang.destroy(dataSource);
            }
        }
    }

    /**
     * Turns any failure but interruption into a light-gray tinted placeholder; loadOk, if given,
     * tells which happened. It returns null when the placeholder resource cannot be decoded.
     */
    public static Bitmap loadProjectPreviewOrError(Context context, final DTO projectDTO, final ServiceProjects projects, int targetWidth, int targetHeight, int imageMissingResource, AtomicBoolean loadOk) throws InterruptedException {
        try {
            IBitmap bitmapObj = loadProjectPreview(projectDTO, projects, targetWidth, targetHeight);
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (loadOk != null) {
                loadOk.set(true);
            }
            return ((AndroidBitmap) bitmapObj).unwrap();
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable t) {
            if (loadOk != null) {
                loadOk.set(false);
            }
            // Resource id 0 stands for none given, so the default placeholder is used.
            if (imageMissingResource == 0) {
                imageMissingResource = DEFAULT_IMAGE_MISSING_RESOURCE;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageMissingResource);
            if (bitmap != null) {
                //mutable
                IBitmap wrapped = AndroidBitmap.wrap(bitmap);
                // tint draws into the bitmap, so it works on a copy of the decoded resource.
                IBitmap mutable = UtilBitmap.copy(wrapped);
                bitmap = ((AndroidBitmap) mutable).unwrap();
                //colorize
                UtilsBitmap.tint(bitmap, PorterDuff.Mode.SRC_ATOP, Color.LTGRAY);
            }

            // Checked after building the placeholder too, so an interrupted caller gets the
            // exception and not the image.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }


            return bitmap;
        }
    }

    /**
     * A selection as recorded by setProject; the shown code sets its fields only when building it,
     * before it is stored in mCurrent.
     */
    static class CurrentData {
        DTO projectDTO;
        String primaryId;
        String secondaryId;
        Id projectId;
        boolean online;
    }


    /**
     * Base of the right-hand panel: builds the text lines and the row container, leaves the rows
     * to createOptions, and offers fillTextLine3Layout as a hook.
     */
    public abstract class OptionsBase implements IOptions {
        protected ViewGroup mMainLayout;
        protected ViewGroup mOptionsLayout;
        protected ViewGroup mTexts;
        protected TextView mTextLine1;
        protected TextView mTextLine2;
        protected LinearLayout mTextLine3Layout;
        protected AtomicBoolean mLoaded = new AtomicBoolean(false);

        protected OptionsBase() {
            // first layout the view
            UIController.asyncViewInit(() -> {
                try {
                    // An invalid pattern in the resource falls back to the default pattern of
                    // SimpleDateFormat, after logging the bad pattern.
                    mSdf = new SimpleDateFormat(getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
                } catch (IllegalArgumentException e) {
                    LoggerFactory.getLogger(getClass()).error("the date pattern is wrong: " + getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
                    mSdf = new SimpleDateFormat();
                }
                // The layout is built under the panel's monitor, which the main-thread posts of
                // setProject also take.
                synchronized (ViewProjectDetails.OptionsBase.this) {
                    mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_options, null);
                    mOptionsLayout = (ViewGroup) mMainLayout.findViewById(R.id.options_layout);
                    mTexts = (ViewGroup) mMainLayout.findViewById(R.id.texts);
                    mTextLine1 = (TextView) mTexts.findViewById(R.id.text_line1);
                    mTextLine2 = (TextView) mTexts.findViewById(R.id.text_line2);
                    mTextLine3Layout = (LinearLayout) mTexts.findViewById(R.id.text_line3_layout);
                    mTextLine1.setText("");
                    mTextLine2.setText("");
                    mTextLine1.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
                    mTextLine2.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);

                    createOptions();
                    fillTextLine3Layout(mTextLine3Layout);
                }

                post(() -> {
                    synchronized (OptionsBase.this) {
                        try {
                            setRightSideContent(mMainLayout, 1);

                        } finally {
                            // Raised in finally, so waiters in isLoaded wake even if attaching the
                            // layout throws; otherwise setProject would wait for good.
                            synchronized (mLoaded) {
                                mLoaded.set(true);
                                mLoaded.notifyAll();
                            }
                        }
                    }
                });
            });
        }

        @NotInMain protected abstract void createOptions();

        /**
         * Empty by default; a subclass can add views to the third text line, called once during
         * init under the panel's monitor.
         */
        protected void fillTextLine3Layout(LinearLayout mTextLine3Layout) {
        }


        /**
         * Asks for confirmation first; the message differs for online and local projects. The
         * delete runs only in the Yes handler, and the lock is released 500 ms after the dialog is
         * shown, not after it is answered.
         */
        void onClickDelete(View v) {
            if (!mButtonsLocked.compareAndSet(false, true)) {
                return;
            }

            try {
                CurrentData cd;
                synchronized (ViewProjectDetails.this) {
                    cd = mCurrent;
                }
                if (cd == null) {
                    return;
                }
                String name = cd.projectDTO.get(DTDisplayName.class, "");
                String msg;
                if (cd.online) {
                    msg = getContext().getString(R.string.pm_msg_reallydelete_on_cewe_myphotos, name);
                } else {
                    msg = getContext().getString(R.string.pm_msg_reallydelete, name);
                }


                DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(msg), Dialog::dismiss, (d) -> {
                    d.dismiss();
                    // The dialog is dismissed first, then the project is deleted by primaryId and
                    // the view is asked to close.
                    mServiceProjects.delete(cd.primaryId, true);
                    parentCloseView();
                });
            } finally {
                postDelayed(() -> {
                    mButtonsLocked.set(false);
                }, 500);
            }
        }

        /**
         * Touches the view directly, so it must run on the main thread; in this code it is only
         * called inside posted runnables.
         */
        protected void setTextLine1(CharSequence text) {
            mTextLine1.setText(text);
        }

        protected void setTextLine2(CharSequence text) {
            mTextLine2.setText(text);
        }

        /**
         * Inflates the row on the calling thread and returns it at once; adding it hidden to
         * mOptionsLayout and wiring its listeners happen later in a main-thread post, so callers
         * must not rely on the row being attached yet.
         */
        protected View option(String text, View.OnClickListener onClickListener, @Nullable View.OnClickListener onClickInfoListener) {
            ViewGroup option = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_option, null);
            synchronized (option) {
                TextView textView = (TextView) option.findViewById(R.id.option_text);
                View infoView = option.findViewById(R.id.info_button);

                post(() -> {
                    synchronized (option) {
                        option.setVisibility(GONE);
                        mOptionsLayout.addView(option);

                        option.setOnClickListener(onClickListener);
                        textView.setText(text);
                        textView.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
                        textView.setTextColor(getContext().getResources().getColor(R.color.href));
                        if (onClickInfoListener != null) {
                            infoView.setOnClickListener(onClickInfoListener);
                        } else {
                            // Without an info listener the info button is made INVISIBLE, which
                            // keeps its space so every row lines up.
                            infoView.setVisibility(INVISIBLE);
                        }


                    }
                });
                return option;
            }
        }

        /**
         * Resolves the string resource, then builds the row like the text overload.
         */
        protected View option(@StringRes int text, View.OnClickListener onClickListener, @Nullable View.OnClickListener onClickInfoListener) {
            return option(getContext().getResources().getString(text), onClickListener, onClickInfoListener);
        }

        /**
         * Blocks a background thread until the panel layout is attached; the loop guards against
         * spurious wakeups.
         */
        protected void isLoaded() throws InterruptedException {
            if (mLoaded.get()) {
                return;
            }
            synchronized (mLoaded) {
                while (!mLoaded.get()) {
                    mLoaded.wait();
                }
            }
        }


    }

    /**
     * The left-hand panel: an image view with a loading spinner stacked over it in the image
     * frame.
     */
    protected class Preview {
        private AtomicBoolean mLoaded = new AtomicBoolean(false);
        private FrameLayout mImageFrame;
        private ImageView mImage;
        private ViewGroup mMainLayout;
        private ViewPleaseWait mLoadingSpinner;
        private int mImageMissingResource;

        /**
         * Inflates the layout and creates the image view with 30 dp padding on each side, then
         * posts adding the image and spinner to the frame and attaching the layout, and raises
         * mLoaded.
         */
        public Preview() {
            // first layout the view
            UIController.asyncViewInit(() -> {
                synchronized (Preview.this) {
                    mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_preview, null);
                    mImageFrame = (FrameLayout) mMainLayout.findViewById(R.id.image_frame);
                    mImage = new AppCompatImageView(getContext());
                    mImage.setBackgroundColor(0x00000000);
                    int padding = UIProperties.dipToPix(30.0f);
                    mImage.setPadding(padding, padding, padding, padding);
                    mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);


                }
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                // Takes the view's monitor before posting, so this step waits for the constructor
                // and for any running setProject to leave the monitor.
                synchronized (ViewProjectDetails.this) {
                    post(() -> {
                        synchronized (ViewProjectDetails.Preview.this) {
                            try {
                                mLoadingSpinner = new ViewPleaseWait(getContext());

                                mImageFrame.addView(mImage, params);
                                mImageFrame.addView(mLoadingSpinner, params);

                                setLeftSideContent(mMainLayout, 1);

                            } finally {
                                // Raised in finally, so isLoaded and allLoaded do not wait forever
                                // if attaching throws.
                                synchronized (mLoaded) {
                                    mLoaded.set(true);
                                    mLoaded.notifyAll();
                                }
                            }
                        }
                    });
                }
            });
        }

        protected void isLoaded() throws InterruptedException {
            if (mLoaded.get()) {
                return;
            }
            synchronized (mLoaded) {
                while (!mLoaded.get()) {
                    mLoaded.wait();
                }
            }
        }

        /**
         * null shows the spinner and keeps whatever image is already there; a bitmap hides the
         * spinner and replaces the image.
         */
        protected void setImage(Bitmap bitmap) {
            if (bitmap == null) {
                mLoadingSpinner.setVisibility(VISIBLE);
            } else {
                mLoadingSpinner.setVisibility(GONE);
                mImage.setImageBitmap(bitmap);
            }
        }

        public int getImageMissingResource() {
            return mImageMissingResource;
        }

        public void setImageMissingResource(int imageMissingResource) {
            this.mImageMissingResource = imageMissingResource;
        }

        /**
         * A null DTO just shows the spinner. Otherwise it shows the spinner, waits until the view
         * has been measured, loads the preview at the image view's size and posts it unless the
         * call was cancelled in the meantime.
         */
        @NotInMain public void setProject(@Nullable DTO projectDTO) throws InterruptedException {
            AtomicBoolean cancel = new AtomicBoolean(false);
            try {

                isLoaded();
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }


                if (projectDTO == null) {
                    // This post has no cancel check, so it still runs if the call is interrupted
                    // afterwards.
                    post(() -> setImage(null));
                } else {
                    post(() -> {
                        if (cancel.get()) {
                            return;
                        }
                        setImage(null);
                    });


                    // The image view's measured size is the target size of the load, so it must be
                    // known before loading.
                    isMeasured();
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    try {
                        AtomicBoolean loadOk = new AtomicBoolean();
                        // getMeasuredWidth and getMeasuredHeight include the 30 dp padding on each
                        // side, so the target size is larger than the area the image is drawn in.
                        Bitmap bitmap = loadProjectPreviewOrError(getContext(), projectDTO, mServiceProjects, mImage.getMeasuredWidth(), mImage.getMeasuredHeight(), mImageMissingResource, loadOk);
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        post(() -> {
                            if (cancel.get()) {
                                return;
                            }
                            mLoadingSpinner.setVisibility(GONE);
                            mImage.setImageBitmap(bitmap);
                        });


                    } catch (InterruptedException e) {
                        throw e;
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            } catch (InterruptedException e) {
                // Setting cancel makes the posts already queued by this call skip, so a newer
                // project's image is not overwritten.
                cancel.set(true);
                throw e;
            }
        }


    }

    /**
     * This method is called if some user action on the project wants to close the view.
     */
    protected void parentCloseView() {
        // empty default implementation
    }
}
