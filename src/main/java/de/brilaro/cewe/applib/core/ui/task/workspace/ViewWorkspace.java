/*
 * A full-screen workspace view that shows the user's projects: a please-wait view first, then a
 * project list once the project data set reports any groups. The constructor starts a 50 ms
 * visibility poll, and `init` runs only once the view is both visible and attached. `init` builds
 * a `ProjectsDataSet`, subscribes bus listeners for each project it reports, and starts import and
 * retry jobs on the service. Job status events then drive refreshes of the data set, and finished
 * push or export jobs raise system notifications. The action bar gets a filter popup that narrows
 * `mSupportedProjectTypes` to one category or to damaged projects, plus an action that removes the
 * filter.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ProjectJobImportAll;
import de.brilaro.cewe.applib.core.service.projects.QueueJobKind;
import de.brilaro.cewe.applib.core.service.projects.QueueJobStatus;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Function;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Acts as the action-bar-configurable workspace screen; its state is split between the static
 * notification subscriptions and per-instance data set, list view and filter.
 */
public class ViewWorkspace extends LayoutFrame implements IActionBarConfigurable {

    /**
     * Holds one bus subscription handle per project id for the shared notification handler. It is
     * static, so a project is subscribed for notifications once per process even if several
     * workspace views are built. Its emptiness also decides whether the filter menu item may be
     * shown.
     */
    private static final TreeMap<String, Long> mNotificationHandles = new TreeMap<>();
    /**
     * Created lazily by the first `init` and shared by every instance afterwards; each `init`
     * points it at the current activity.
     */
    private static ProjectNotificationHandler mNotificationHandler;
    /**
     * Set by `enterActionMode` and cleared by `exitActionMode`; `onDetachedFromWindow` exits
     * action mode if it is still set.
     */
    private boolean mIsActionModeActive;
    private AbsAnalyticsCewe mAnalyticsCewe;

    public interface IBackButtonClickListener {
        void onBackButtonClick();
    }

    private MenuItem mItemFilter;
    private MenuItem mItemRemoveFilter;

    private boolean mFiltered = false;

    /**
     * Scratch rectangle for `getGlobalVisibleRect`; only that call's boolean result is used here.
     */
    protected Rect mTrashRect = new Rect();
    private ProjectsDataSet mProjectsDataSet;
    /**
     * Per-instance map from project id to the handle of its progress subscription; the entry is
     * removed and unsubscribed when a delete of that project succeeds.
     */
    private final TreeMap<String, Long> mProgressHandles = new TreeMap<>();
    private ServiceProjectProgress mProgressListener;
    /**
     * Set just before `init` is posted, so `init` is posted at most once per instance.
     */
    private boolean mConstructed = false;

    ImportAllListener mImportAll = new ImportAllListener();
    private IBackButtonClickListener mBackButtonClickListener;
    /**
     * Result of the latest visibility poll; while false, `dispatchDraw` skips drawing the
     * children.
     */
    protected boolean mVisible = false;

    protected boolean mAttachedToWindow = false;


    /**
     * `WAIT` shows a please-wait view. `SINGLE_LIST` and `NO_PROJECTS` are handled the same way in
     * `updateUI`: both show the project list view.
     */
    private enum WSViewMode {
        WAIT, SINGLE_LIST, NO_PROJECTS
    }

    private WSViewMode mViewMode;
    private ViewProjectsWithoutTabs mContentView;
    private UIController mController;
    private ServiceProjects mServiceProjects;

    /**
     * Handle from the most recent subscription to the import-all broadcast id, kept so detaching
     * can unsubscribe it.
     */
    private long mImportAllSubscription;

    /**
     * The view is not attached yet during construction, so the first visibility check can only
     * reschedule itself or do nothing.
     */
    public ViewWorkspace(UIController ctrl, ServiceProjects serviceProjects, IBackButtonClickListener backButtonClickListener) {
        super(ctrl.getContext());
        mController = ctrl;
        mServiceProjects = serviceProjects;
        mBackButtonClickListener = backButtonClickListener;
        Log.d(getClass(), String.format("constructed"));
        checkVisibilityAndStartLoading();
    }

    /**
     * Suppresses all child drawing until the visibility poll reports the view as visible.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Resubscribes the import-all listener only when `mProjectsDataSet` exists, which means `init`
     * has already run and made the first subscription. This covers re-attachment after a detach
     * dropped the subscription.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        if (mProjectsDataSet != null) {
            mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly
                    (mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID),
                            ServiceProjectProgress.class, mImportAll);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mIsActionModeActive) {
            exitActionMode();
        }

        // This drops the import-all subscription; it is renewed on the next attach.
        MessageBusFactory.getStandardBroadcastingBus().unsubscribe(mImportAllSubscription);
        mAttachedToWindow = false;
    }


    /**
     * If the view is visible, not yet constructed and attached, this marks it constructed and
     * posts `init`. If it is visible and unconstructed but not attached, nothing is posted again.
     * Every other case reposts this check after 50 ms. Once constructed, every call takes the else
     * branch, so polling continues for the life of the view and keeps `mVisible` current.
     */
    protected synchronized void checkVisibilityAndStartLoading() {

        boolean visible = getGlobalVisibleRect(mTrashRect);

        // Invalidating on a change makes `dispatchDraw` run again with the new flag.
        if (visible != mVisible) {
            invalidate();
        }

        mVisible = visible;

        if (mVisible && !mConstructed) {
            if (mAttachedToWindow) {
                mConstructed = true;
                mController.post(this::init);
            }
        } else {
            mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
        }
    }

    /**
     * Runs once on the controller's thread after the view first becomes visible while attached.
     * The order matters: the handler, listeners and filter types are set up before the first
     * `updateUI` and refresh use them.
     */
    private void init() {
        Log.d(getClass(), "became visible - initialzing...");

        // A later instance reuses the existing handler, and the next line only swaps its context
        // to the current activity.
        if (mNotificationHandler == null) {
            mNotificationHandler = new ProjectNotificationHandler(mController.getActivity(), mServiceProjects);
        }
        mNotificationHandler.setContext(mController.getActivity());

        setBackgroundColor(getContext().getResources().getColor(R.color.background));

        mViewMode = WSViewMode.WAIT;
        mAnalyticsCewe = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();

        // The initial filter is every project kind the workspace knows, which means no filter is
        // applied.
        mSupportedProjectTypes = ViewWorkspace.getSupportedProjectTypes(mServiceProjects);


        mProjectsDataSet = new ProjectsDataSet(mServiceProjects, mController);
        mProjectsDataSet.addListener(new ProjectsDataSet.ProjectDataSetSourceListener() {
            @Override
            public void onUpdateStart() {
                if (mContentView != null) {
                    mContentView.setBusy(true);
                }
            }

            // Subscribes each project id at most once per map. The progress map is per instance;
            // the notification map is static, so a second workspace view does not add duplicate
            // notification subscriptions. It reads `mProgressListener` at call time, and `init`
            // assigns that field after registering this data set listener.
            void setupHandler(String projId) {
                // setup progress bus
                if (mProgressHandles.get(projId) == null) {
                    mProgressHandles.put(projId, MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                            mServiceProjects.getBroadcastingId(projId), ServiceProjectProgress.class, mProgressListener));
                }

                // setup notification handler
                if (mNotificationHandles.get(projId) == null) {
                    mNotificationHandles.put(projId, MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly(
                            mServiceProjects.getBroadcastingId(projId), ServiceProjectProgress.class, mNotificationHandler));
                }
            }

            @Override
            public void onUpdatedLocal(List<DTO> localProjects) {
                for (DTO dto : localProjects) {
                    // Local project ids are keyed by their last segment, while remote ones use
                    // segment 0.
                    Id id = dto.get(DTId.class).get();
                    String projId = id.getLastSegment();
                    setupHandler(projId);
                }

            }

            @Override
            public void onUpdatedRemote(List<DTO> remoteProjects, ProjectsDataSet.RemoteState state) {
                for (DTO dto : remoteProjects) {
                    Id id = dto.get(DTId.class).get();
                    String projId = id.getSegment(0);
                    setupHandler(projId);
                }

            }

            // Hides the filter item when no project has ever been subscribed for notifications.
            // Otherwise it shows the item only when the data set has more than one group. It then
            // switches the view mode, treating the local load as finished.
            @Override
            public void onUpdateStop() {
                if (mContentView != null) {
                    mContentView.setBusy(false);
                }

                // changes filter visibility
                if (mItemFilter != null) {
                    if (mNotificationHandles.isEmpty()) {
                        mItemFilter.setVisible(false);
                    } else {
                        boolean multiMode = mProjectsDataSet.groupBy().size() > 1;
                        mItemFilter.setVisible(multiMode);
                    }
                }
                checkProjects(true);
            }
        });

        // The first import-all subscription; `onAttachedToWindow` renews it after a detach.
        mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus().subscribeWeakly
                (mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID),
                        ServiceProjectProgress.class, mImportAll);

        // Every status change takes the next sequence number. When a delete task later runs on the
        // main thread, `requestId == refreshSeq.get()` is true only if no newer status change
        // arrived in between. For example, if A gets 1 and B gets 2 before A's task runs, A's
        // delete passes false and B's passes true.
        final AtomicInteger refreshSeq = new AtomicInteger();

        mProgressListener =
                new ServiceProjectProgress() {

                    // Ids whose delete job reported `CANCELLED`. A later successful `DELETE` for
                    // such an id only removes it from this set instead of deleting the project
                    // from the data set.
                    private Set<String> mCancelledProjects = new TreeSet<String>();

                    @Override
                    public void onProgress(String projectId, QueueJobKind action, float progress) {
                    }

                    @Override
                    public void onStatusChanged(final String projectId, final QueueJobKind action, QueueJobStatus status) {
                        final int requestId = refreshSeq.incrementAndGet();

                        // in case of cancelled, we wont receive a delete
                        if (status == QueueJobStatus.CANCELLED && action == QueueJobKind.DELETE) {
                            mCancelledProjects.add(projectId);
                        }

                        // Defaults are a remote refresh without a local one. Only `SUCCESS`
                        // statuses schedule any refresh at all.
                        boolean refreshRemote = true;
                        boolean refreshLocal = false;
                        if (status == QueueJobStatus.SUCCESS) {
                            // Ids containing a hyphen count as local projects. For `DELETE`, a
                            // local id refreshes remote only, and any other id refreshes both
                            // sides.
                            boolean isLocalProject = projectId.contains("-");
                            // `EXPORT`, `UNKOWN` and `TERMINATE` turn off the remote refresh, so
                            // `refresh(false, false)` is called. `MERGE` and `PUSH` refresh both
                            // sides. `CLONE`, `IMPORT_ALL`, `PULL`, `RESTORE` and `RENAME` refresh
                            // remote only. Any kind not listed panics.
                            switch (action) {
                                case CLONE:
                                case IMPORT_ALL:
                                    break;
                                case EXPORT:
                                case UNKOWN:
                                case TERMINATE:
                                    // do not touch
                                    refreshRemote = false;
                                    break;
                                case MERGE:
                                    refreshLocal = true;
                                    break;
                                case PULL:
                                case RESTORE:
                                    break;
                                case PUSH:
                                    refreshLocal = true;
                                    break;
                                case RENAME:
                                    break;
                                case DELETE:
                                    // only needs to be refreshed remotely
                                    if (isLocalProject) {
                                        refreshRemote = true;
                                        refreshLocal = false;
                                    } else {
                                        refreshLocal = true;
                                    }
                                    break;
                                default:
                                    throw new Panic();
                            }

                            // Final copies so the main-thread lambda can capture the chosen flags.
                            final boolean finalRefreshRemote = refreshRemote;
                            final boolean finalRefreshLocal = refreshLocal;

                            // Runs on the main thread, so the data set and the handle map are
                            // touched there; `logErr` logs a failed result.
                            Task.create(Exec.inMain(), () -> {
                                if (action == QueueJobKind.DELETE) {

                                    if (mCancelledProjects.contains(projectId)) {
                                        mCancelledProjects.remove(projectId);
                                    } else {
                                        // Removes the project from the data set and drops its
                                        // progress subscription. Its entry in the static
                                        // notification map is left in place.
                                        mProjectsDataSet.delete(projectId, requestId == refreshSeq.get());
                                        Long progressHandle = mProgressHandles.remove(projectId);
                                        if (progressHandle != null) {
                                            MessageBusFactory.getStandardBroadcastingBus().unsubscribe(progressHandle);
                                        }
                                    }
                                }
                                mProjectsDataSet.refresh(finalRefreshRemote, finalRefreshLocal);

                                return Result.none();
                            }).logErr();
                        }

                    }
                };


        // `mViewMode` is `WAIT` here, so this shows the please-wait view right away.
        updateUI();

        // The first load asks for remote data only; the listener callbacks then switch the view
        // mode.
        mProjectsDataSet.refresh(true, false);

        mServiceProjects.importAll();
        mServiceProjects.retryAll();

    }

    /**
     * Any status change on the import-all broadcast id triggers a remote-only refresh on the main
     * thread; progress values are ignored.
     */
    class ImportAllListener implements de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress {

        @Override
        public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {
            main.run(() -> mProjectsDataSet.refresh(true, false));
        }

        @Override
        public void onProgress(String projectId, QueueJobKind kind, float percent) {
        }
    }


    /**
     * A non-empty grouping always selects the list. With no groups, `localFinished` picks
     * `NO_PROJECTS` over `WAIT`. The only caller passes true, so empty results show the list view
     * in its no-projects mode.
     */
    private void checkProjects(boolean localFinished) {

        if (mProjectsDataSet.groupBy().size() != 0) {
            mViewMode = WSViewMode.SINGLE_LIST;
        } else {
            if (localFinished) {
                mViewMode = WSViewMode.NO_PROJECTS;
            } else {
                mViewMode = WSViewMode.WAIT;
            }
        }

        updateUI();
    }


    /**
     * The current filter: all supported kinds after `init` or `resetFilter`, one category's types
     * after a category pick, or only `DAMAGED` after the damaged pick.
     */
    private ProjectType[] mSupportedProjectTypes;

    private void refresh() {
        mProjectsDataSet.refresh();
    }

    /**
     * Keeps the existing list's local or remote mode across rebuilds, defaulting to local when no
     * list exists yet. The list view is created once and reused; each call pushes the current
     * filter types into it and sets it as content again.
     */
    private void updateUI() {

        boolean isLocalMode = true;
        if (mContentView != null) {
            isLocalMode = mContentView.isLocalMode();
        }

        mServiceProjects.getWorkspace().getProjectModelKinds();
        new TreeSet<>(mProjectsDataSet.groupBy().keySet());

        switch (mViewMode) {
            case WAIT:
                ViewPleaseWait view = new ViewPleaseWait(getContext());
                setContentView(view);
                break;
            case SINGLE_LIST:
            case NO_PROJECTS:

                if (mContentView == null) {
                    // When the list switches between local and remote, the action bar is rebuilt
                    // so the filter counts come from the matching grouping.
                    mContentView = new ViewProjectsWithoutTabs(getContext(), new MyScrollViewFactory(), mProjectsDataSet, mAnalyticsCewe, mSupportedProjectTypes, isLocalMode) {
                        @Override
                        protected void onChangeViewMode(boolean isLocalMode) {
                            setupActionBar();
                        }

                        @Override
                        protected void onEmptyProjectsViewShown() {
                            mProjectsDataSet.groupBy().size();
                        }
                    };
                }

                mContentView.setVisibleTypes(mSupportedProjectTypes);

                if (mContentView.isLocalMode() != isLocalMode) {
                    // triggers update
                    mContentView.setLocalMode(isLocalMode);
                }

                setContentView(mContentView);
                break;
            default:
                throw new Panic();
        }
    }

    /**
     * Replaces the current content with the given view, sized to fill this frame in both
     * directions.
     */
    public void setContentView(View contentView) {
        switchView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    /**
     * Each scroll view gets the controller, this workspace as its host and the project service.
     */
    private class MyScrollViewFactory implements ProjectScrollViewFactory {
        @Override
        public ProjectScrollViewFactory.AbsProjectScrollView create() {
            return new ProjectScrollView(mController, ViewWorkspace.this, mServiceProjects);
        }
    }


    /**
     * Maps a project type to its display label, with null meaning "all". Several types share one
     * label; for example `POSTER`, `WALLDECO` and `PHOTOSCREEN` all use the photoscreen string. A
     * type not listed throws a `RuntimeException`.
     */
    static String getProjectTypeName(Context context, ProjectType projectType) {
        if (projectType == null) {
            return context.getString(R.string.editor_layout_imagecountall);
        }
        switch (projectType) {
            case PHOTOBOOK: {
                return context.getString(R.string.pl_product_photobook);
            }
            case PUREBOOK: {
                return context.getString(R.string.pl_product_photobook_pure);
            }
            case PRINT_CREATIVE:
            case PHOTODESK_XTCI:
            case PHOTODESK_OMS:
                return context.getString(R.string.fotos);
            case POSTER:
            case WALLDECO:
            case PHOTOSCREEN:
                return context.getString(R.string.st_tile_title_photoscreens);
            case CARD:
                return context.getString(R.string.nav_cards);
            case POSTCARD:
                return context.getString(R.string.postcard);
            case ADVENT_CALENDAR:
            case CALENDAR:
                return context.getString(R.string.calendars);
            case MOBILECASE:
                return context.getString(R.string.st_subtop_mobilecase);
            default:
                throw new RuntimeException("unknown project type: " + projectType);
        }
    }


    /**
     * Builds one `ProjectType` per workspace model kind, in the map's key iteration order. The
     * array size and the loop both read `getProjectModelKinds`, so three kinds give a
     * three-element array.
     */
    public static ProjectType[] getSupportedProjectTypes(ServiceProjects serviceProjects) {
        ProjectType[] types = new ProjectType[serviceProjects.getWorkspace().getProjectModelKinds().size()];

        int i = 0;
        for (String modelId : serviceProjects.getWorkspace().getProjectModelKinds().keySet()) {
            types[i] = ProjectType.fromId(modelId);
            i++;
        }

        return types;
    }


    @Override
    public void enterActionMode() {
        mIsActionModeActive = true;
        setupActionBar();
    }

    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    /**
     * Does nothing without a controller. It registers the optional back action, the menu, the
     * filter and remove-filter actions and the options-menu hook, and calls `apply` last so all of
     * them are in place first.
     */
    public void setupActionBar() {
        if (mController == null) {
            return;
        }

        if (mBackButtonClickListener != null) {
            mController.getActionbarConfigurator().setHierarchyUpAction(R.string.nav_open, item -> {
                if (mBackButtonClickListener != null) {
                    mBackButtonClickListener.onBackButtonClick();
                }
            });
        }

        mController.getActionbarConfigurator().setActionbarMenu(R.menu.workspace);

        mController.getActionbarConfigurator().addAction(R.id.action_filter, menuItem -> {
            // `applied` records whether a popup entry was chosen. Dismissing the popup without a
            // choice clears `mFiltered`, which is set after `show`.
            final AtomicBoolean applied = new AtomicBoolean(false);

            final PopupMenu popupMenu = new PopupMenu(getContext(), getRootView().findViewById(R.id.action_filter));

            popupMenu.setOnDismissListener(menu -> {
                if (!applied.get()) {
                    mFiltered = false;
                }
            });

            // Builds one popup entry for a category's types, counted from the local or remote
            // grouping depending on the list's mode. A category with no projects gets no entry and
            // returns null. For example, four local projects in a category give the label name
            // plus " (4)". Choosing the entry swaps which of the filter and remove-filter items is
            // visible, narrows the filter to those types, and rebuilds the UI.
            Function<MenuItem, ProjectType[]> projectTypeMenuItem = (projectTypeArr) -> {

                Menu menu = popupMenu.getMenu();

                final Map<ProjectCategory, Integer> groupByLabel;

                if (mContentView == null || mContentView.isLocalMode()) {
                    groupByLabel = mProjectsDataSet.groupByLocal();
                } else {
                    groupByLabel = mProjectsDataSet.groupByRemote();
                }


                final ProjectCategory category = ProjectCategory.fromType(projectTypeArr[0]);
                int count = 0;
                if (projectTypeArr != null && groupByLabel.get(category) != null) {
                    count = groupByLabel.get(category);
                }

                if (count == 0) {
                    return null;
                }

                MenuItem item = menu.add(getProjectTypeName(getContext(), projectTypeArr != null ? projectTypeArr[0] : null) + " (" + count + ")");

                item.setOnMenuItemClickListener(projectTypeMenuItem1 -> {
                    applied.set(true);

                    mItemFilter.setVisible(false);

                    mItemRemoveFilter.setVisible(true);

                    if (projectTypeArr != null) {
                        mSupportedProjectTypes = projectTypeArr;
                    } else {
                        mSupportedProjectTypes = getSupportedProjectTypes(mServiceProjects);
                    }

                    updateUI();
                    return true;
                });

                return item;
            };

            // A category is offered only when at least one of its types is in the current filter.
            for (ProjectCategory category : ProjectCategory.values()) {
                ProjectType[] types = category.getTypes();
                //check if projects of given types are available
                boolean available = false;
                for (ProjectType projectType : types) {
                    if (Arrays.contains(mSupportedProjectTypes, projectType)) {
                        available = true;
                        break;
                    }
                }
                if (available) {
                    projectTypeMenuItem.apply(types);
                }
            }


            //Add option to show damaged projects
            Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> groupByHealth = mProjectsDataSet.groupByHealth();
            // Adds an entry for damaged projects when the health grouping counts more than zero.
            // Choosing it filters the list to the `DAMAGED` type alone.
            Integer amountDamagedProjects = groupByHealth.get(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED);
            if (amountDamagedProjects > 0) {
                MenuItem item = popupMenu.getMenu().add(getContext().getString(R.string.pm_filter_damaged_projects, Integer.toString(amountDamagedProjects)));
                item.setOnMenuItemClickListener(menu -> {
                    applied.set(true);

                    mItemFilter.setVisible(false);

                    mItemRemoveFilter.setVisible(true);

                    mSupportedProjectTypes = new ProjectType[]{ProjectType.DAMAGED};

                    updateUI();
                    return true;
                });
            }


            popupMenu.show();

            mFiltered = true;
        });


        // Restores the full type list and the item visibility, then rebuilds the list.
        mController.getActionbarConfigurator().addAction(R.id.action_remove_filter, menuItem -> {
            resetFilter();
            updateUI();
        });

        // Captures the filter menu items and counts the categories that contain at least one
        // supported kind. The filter is shown only for two or more such categories and at least
        // one notification subscription. For example, supported photobook and calendar kinds give
        // `navCount` 2. Otherwise the item keeps the menu's own visibility.
        mController.getActionbarConfigurator().setListenerOnCreateOptionsMenu(menu -> {
            mItemFilter = menu.findItem(R.id.action_filter);
            mItemRemoveFilter = menu.findItem(R.id.action_remove_filter);

            ProjectType[] supportedProjectTypes = getSupportedProjectTypes(mServiceProjects);
            int navCount = 0;

            for (ProjectCategory category : ProjectCategory.values()) {
                ProjectType[] types = category.getTypes();
                for (ProjectType projectType : types) {
                    if (Arrays.contains(supportedProjectTypes, projectType)) {
                        navCount++;
                        break;
                    }
                }
            }

            // show filter Element, if filter is not illogical
            if (navCount > 1 && !mNotificationHandles.isEmpty()) {
                mItemFilter.setVisible(true);
            }
        });

        mController.getActionbarConfigurator().apply();
    }

    /**
     * Clears the flag and forwards the exit to the list view when one exists.
     */
    @Override
    public void exitActionMode() {
        mIsActionModeActive = false;

        if (mContentView != null) {
            mContentView.exitActionMode();
        }
    }


    /**
     * The menu items are null until the options menu has been created, so their visibility is only
     * reset once they exist. The filter types are reset in every case.
     */
    private void resetFilter() {
        if (mItemFilter != null && mItemRemoveFilter != null) {
            mItemFilter.setVisible(true);
            mItemRemoveFilter.setVisible(false);
        }

        mSupportedProjectTypes = getSupportedProjectTypes(mServiceProjects);

        mFiltered = false;
    }


    /**
     * Relies on `mProjectsDataSet`, which is set only after `init` has run.
     */
    public void activityOnResume() {
        mProjectsDataSet.refresh();
    }

    /**
     * Drops the workspace's cached index while the activity is paused.
     */
    public void activityOnPause() {
        mServiceProjects.getWorkspace().clearIndexCache();
    }

    /**
     * The single listener that turns finished push and export jobs into system notifications; one
     * instance is shared by every workspace view.
     */
    private static class ProjectNotificationHandler implements ServiceProjectProgress {
        /**
         * Static counter that gives each notification a new id, so a new notification never
         * replaces an earlier one.
         */
        static AtomicInteger mSeq = new AtomicInteger();

        Context mContext;
        private ServiceProjects mServiceProjects;

        public ProjectNotificationHandler(Context ctx, ServiceProjects serviceProjects) {
            mContext = ctx;
            mServiceProjects = serviceProjects;
        }

        /**
         * Returns without a notification while the current UI state is the workspace, or when the
         * index or the project lookup returns an error. The icon marks upload or download, and the
         * title marks success or error. The text is the project's display name, or empty when it
         * has none. Tapping the notification starts the controller's activity class; request code
         * 0 with `FLAG_UPDATE_CURRENT` means every notification updates the same pending intent.
         */
        protected void notifyComplete(String projectId, boolean isUpload, boolean isSuccess) {

            if (UIController
                    .getInstance(mContext)
                    .getCurrentUIS() instanceof UIS_Workspace) {
                // do nothing, we are currently in the workspace
                return;
            }

            Result<DataSource, DSErr> assoc = mServiceProjects.getWorkspace().getIndex();

            if (assoc.hasErr()) {
                return;
            }

            Result<DTO, DSErr> result = DS.get(assoc.get(), Id.create(assoc.get().getId(), projectId));

            if (result.hasErr()) {
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.cd_main))
                    .setAutoCancel(true);
            if (isUpload) {
                builder.setSmallIcon(R.drawable.ic_notification_cmp_upload);
                if (!isSuccess) {
                    builder.setContentTitle(mContext.getResources()
                            .getString(R.string.error_projects_online_upload_project));
                } else {
                    builder.setContentTitle(mContext.getResources()
                            .getString(R.string.success_projects_online_upload_project));
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_file_download_black);
                if (isSuccess) {
                    builder.setContentTitle(mContext.getResources().getString(R.string.export_success));
                } else {
                    builder.setContentTitle(mContext.getResources().getString(R.string.error_projects_export_project));
                }
            }

            String displayName = result.get().get(DTDisplayName.class, "");
            builder.setContentText(displayName);

            Intent resultIntent = new Intent(mContext, UIController.getInstance(mContext).getActivity().getClass());

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.notify(mSeq.incrementAndGet(), notification);

        }


        @Override
        public void onProgress(String projectId, QueueJobKind kind, float progress) {

        }

        /**
         * Only `PUSH` and `EXPORT` jobs that end in `SUCCESS` or `FAILED` notify. A `PUSH` counts
         * as an upload; for example, `EXPORT` with `FAILED` produces a download icon with the
         * export-error title.
         */
        @Override
        public void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status) {

            // only watch export & push
            if (kind != QueueJobKind.PUSH && kind != QueueJobKind.EXPORT) {
                return;
            }

            switch (status) {
                case SUCCESS:
                case FAILED:
                    notifyComplete(projectId, kind == QueueJobKind.PUSH, status == QueueJobStatus.SUCCESS);
                    break;
                default:
                    break;
            }
        }

        /**
         * Lets `init` point the shared handler at the current activity, whose context is used for
         * resources, the index lookup and the notification service.
         */
        public void setContext(Context context) {
            mContext = context;
        }
    }

}
