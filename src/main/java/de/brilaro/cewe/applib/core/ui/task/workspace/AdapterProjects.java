/*
 * Turns the local and remote project lists from a ProjectsDataSet into the rows of a list view.
 * Each list is first filtered by the visible project types and sorted, then composed by the
 * current ViewMode, with a login teaser row and an empty-placeholder row added as needed. The
 * adapter listens to the data set, so each local or remote update re-filters that list and
 * rebuilds the rows on the main thread. getItemViewType tells the four row kinds apart by the data
 * source id of each row's DTO, and getView creates or reuses the matching view. destroy() must be
 * called to unregister the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus.ProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Destroyable;
import std.Lang;
import std.Panic;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class AdapterProjects extends BaseAdapter implements IAdapterViewSize, Destroyable
{
    /**
     * Data source id of the synthetic placeholder row shown when there are no projects;
     * getItemViewType maps it to VT_PROJECTS_EMPTY.
     */
    public static final String DTO_ID_VIEW_EMPTY = "no-projects";
    protected static final int VT_PROJECT_ONLINE = 1;
    protected static final int VT_PROJECT_OFFLINE = 2;
    protected static final int VT_PROJECTS_EMPTY = 3;
    /**
     * Enum zum eingrenzen welche Projekte im {@link AdapterProjects} angezeigt werden.
     */
    public enum ViewMode
    {
        /**
         * Alle Projekte sollen angezeigt werden
         */
        ALL,
        /**
         * Nur Projekte die auf dem Smartphone gespeichert sind sollen angezeigt werden
         */
        LOCAL,
        /**
         * Nur Projekte die NICHT auf dem Smartphone gespeichert sind sollen angezeigt werden
         */
        ONLINE
    }

    /**
     * Each view type value must stay in the range 0 to getViewTypeCount() - 1, as BaseAdapter
     * requires; the teaser takes 0 and the others take 1 to 3.
     */
    private static final int VT_TEASER = 0;
    /**
     * Data source id of the synthetic teaser row, which is added only when the "SourceCWCloud"
     * source exists; it also serves as the id for that row's DTId.
     */
    public static final String CMP_DTO_ID_VIEW_LOGIN = "cmp-login";
    private final ProjectsDataSet mProjectsDataSet;
    private final CWWorkspace mWorkspace;
    private final ServiceProjects mServiceProjects;
    private final ProjectsDataSet.ProjectDataSetSourceListener mDataSetListener;
    private final AbsAnalyticsCewe mAnalytics;
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarnerInfoProvider;
    private final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown mListenerOnEmptyProjectsShown;
    private ViewModel.ViewModelMode mProjectViewModelMode;
    /**
     * The rows actually shown; it is rebuilt as a new list by each updateModel call and never
     * edited in place.
     */
    private List<ViewModel> mProjects;
    /**
     * These unfiltered copies of the data set's lists let applyFilter re-run the filter later
     * without asking the data set again.
     */
    private ArrayList<DTO> mAllProjectsLocal = new ArrayList<>();
    private ArrayList<DTO> mAllProjectsRemote = new ArrayList<>();
    private Runnable mOnClickLogout;
    private ViewMode mViewMode = ViewMode.LOCAL;
    private ProjectsDataSet.RemoteState mHeadlineState;
    private ProjectType mVisibleTypes[];
    /**
     * Filtered and sorted local and remote rows; updateModel composes mProjects from them
     * according to mViewMode.
     */
    private List<ViewModel> mProjectsLocalFiltered;
    private List<ViewModel> mProjectsRemoteFiltered;

    public AdapterProjects(ProjectsDataSet dataset,
                           AbsAnalyticsCewe analytics,
                           AdapterPageWorkspace.MobileWarningInfoProvider mobileWarnerInfoProvider,
                           ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown listener,
                           ProjectType ... visibleTypes)
    {
        mVisibleTypes = visibleTypes;
        mProjects = new ArrayList<>();
        mProjectsDataSet = dataset;
        mProjectViewModelMode = ViewModel.ViewModelMode.NORMAL;
        mAnalytics = analytics;
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mMobileWarnerInfoProvider = mobileWarnerInfoProvider;
        mListenerOnEmptyProjectsShown = listener;
        mWorkspace = dataset.getServiceProjects().getWorkspace();
        mServiceProjects =dataset.getServiceProjects();
        // The copies are stored in the unfiltered fields first and then filtered, so both the raw
        // and the filtered lists exist before the first updateModel.
        mProjectsLocalFiltered = filter(mAllProjectsLocal = new ArrayList<>(dataset.getLocalProjects()));
        mProjectsRemoteFiltered = filter(mAllProjectsRemote = new ArrayList<>(dataset.getRemoteProjects()));
        mDataSetListener = new ProjectsDataSet.ProjectDataSetSourceListener()
        {
            @Override
            public void onUpdatedLocal(List<DTO> localProjects)
            {
                // A copy is kept for later re-filtering, while filtering runs on the list passed
                // in; both give the same rows.
                mAllProjectsLocal = new ArrayList<>(localProjects);
                // apply filter
                mProjectsLocalFiltered = filter(localProjects);
                AdapterProjects.this.updateModel();
            }

            @Override
            public void onUpdatedRemote(List<DTO> remoteProjects, ProjectsDataSet.RemoteState headlineState)
            {
                mAllProjectsRemote= new ArrayList<>(remoteProjects);
                // The headline state reaches the teaser row only through the DTO that the next
                // updateModel builds, so it is set before that call.
                mHeadlineState = headlineState;
                // apply filter
                mProjectsRemoteFiltered = filter(remoteProjects);
                AdapterProjects.this.updateModel();
            }

            @Override
            public void onUpdateStart()
            {
                // nothing
            }

            @Override
            public void onUpdateStop()
            {
                // nothing
            }
        };
        mProjectsDataSet.addListener(mDataSetListener);
        // This replaces the UNKOWN set above with the data set's current state, so a remote result
        // that arrived before this adapter existed is still shown.
        mHeadlineState = mProjectsDataSet.getRemoteState();
        // Uses Exec.assertMainThread, so the adapter must be constructed on the main thread.
        updateModel();
    }

    public void refresh()
    {
        // The state is reset but the rows are not rebuilt here, so the teaser shows UNKOWN only
        // once the next remote update triggers updateModel.
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mProjectsDataSet.refresh();
    }

    public void refresh(boolean force, boolean refreshProjectMetaData)
    {
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mProjectsDataSet.refresh(force, refreshProjectMetaData);
    }


    /**
     * A DTO with no type reads as "" and matches no visible type; a DTO with no health status
     * counts as healthy. A healthy DTO gets one row per visible type whose id equals its type.
     * Damaged DTOs are skipped in the first pass and appended after sorting, and only when
     * ProjectType.DAMAGED is among the visible types.
     */
    private List<ViewModel> filter(List<DTO> toFilter){
        List<ViewModel> result = new ArrayList<>(toFilter.size());
        for(DTO dto : toFilter) {
            String type = dto.get(DTProjectType.class, "");
            ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);
            for (ProjectType visibleType : mVisibleTypes) {
                if (type.equals(visibleType.getId()) && status != ProjectHealthStatus.DAMAGED) {
                    result.add(new ViewModel(dto, mProjectViewModelMode));
                }
            }
        }
        // newest projects first
        Collections.sort(result, ((lhs, rhs) -> Lang.compare(rhs.getDTO().get(DTLastMod.class, 0L),
                                                             lhs.getDTO().get(DTLastMod.class, 0L))));
        // add damaged projects
        for (ProjectType visibleType : mVisibleTypes) {
            if (visibleType == ProjectType.DAMAGED) {
                for (DTO dto : toFilter) {
                    ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);
                    if (status == ProjectHealthStatus.DAMAGED) {
                        result.add(new ViewModel(dto, mProjectViewModelMode));
                    }
                }
            }
        }
        return result;
    }
    public void setOnClickLogout(Runnable onClickLogout)
    {
        mOnClickLogout = onClickLogout;
    }

    /**
     * Order of rows: local projects (ALL or LOCAL), then remote projects and the teaser (ALL or
     * ONLINE, only if the cloud source exists), then the placeholder if nothing else is listed.
     * For example, ONLINE with the cloud source and zero remote projects gives [teaser,
     * placeholder]; ONLINE without the cloud source gives [placeholder].
     */
    private void updateModel()
    {
        Exec.assertMainThread();

        List<ViewModel> projects = new ArrayList<>();

        if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.LOCAL)
        {
            projects.addAll(mProjectsLocalFiltered);
        }

        boolean allRemoteDisplayed = false;
        if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent())
        {
            DTOBuilder builder = DTOBuilder.define(CMP_DTO_ID_VIEW_LOGIN);
            builder = builder.put(DTId.class, new DTId(Id.createEmpty(CMP_DTO_ID_VIEW_LOGIN)));

            builder = builder.put(ViewCMP.DTHeadlineState.class, new ViewCMP.DTHeadlineState(mHeadlineState));

            // The count is the filtered remote total and does not depend on the view mode.
            builder = builder.put(DTCount.class, new DTCount((long) mProjectsRemoteFiltered.size()));

            if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.ONLINE)
            {
                projects.addAll(mProjectsRemoteFiltered);
                projects.add(new ViewModel(builder.create(), mProjectViewModelMode));
                allRemoteDisplayed = true;
            }
        }

        // One row with remote display on can only be the teaser itself, so that case also means
        // there are no real projects, and the placeholder is added below it.
        if (projects.isEmpty() || (projects.size() == 1 && allRemoteDisplayed))
        {
            // Show empty view
            DTOBuilder builder = DTOBuilder.define(DTO_ID_VIEW_EMPTY);
            builder = builder.put(DTId.class, new DTId(Id.createEmpty(DTO_ID_VIEW_EMPTY)));
            DTO dto = builder.create();

            projects.add(new ViewModel(dto, mProjectViewModelMode));
        }

        mProjects = projects;

        // Rows come from the filtered lists, which were built with the mode that applied at filter
        // time; this loop brings every row up to the current mode, which setProjectViewModelMode
        // relies on.
        for (ViewModel projectModel : mProjects)
        {
            projectModel.setViewMode(mProjectViewModelMode);
        }
        notifyDataSetChanged();
    }

    /**
     * Must be called after setVisibleTypes, which only stores the types; this re-filters both raw
     * lists and rebuilds the rows.
     */
    public void applyFilter()
    {
        mProjectsLocalFiltered = filter(mAllProjectsLocal);
        mProjectsRemoteFiltered = filter(mAllProjectsRemote);
        AdapterProjects.this.updateModel();
    }

    private ServiceProjects getServiceProjects()
    {
        return mServiceProjects;
    }

    private CWWorkspace getWorkspace()
    {
        return mWorkspace;
    }

    public AbsAnalyticsCewe getAnalytics()
    {
        return mAnalytics;
    }

    @Override
    public void destroy()
    {
        // Without this call the data set keeps a reference to this adapter and goes on calling its
        // listener.
        mProjectsDataSet.removeListener(mDataSetListener);
    }

    @Override
    public int getCount()
    {
        return mProjects.size();
    }

    @Override
    public ViewModel getItem(int position)
    {
        return mProjects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Synthetic rows also carry a DTId built from their own constant, so every row yields an
        // id.
        DTO value = getItem(position).getDTO();
        return value.get(DTId.class, null).hashCode();
    }

    @Override
    public int getViewTypeCount()
    {
        // Four kinds of row: teaser, remote project, local project and empty placeholder.
        return 4;
    }

    @Override
    public int getItemViewType(int position)
    {
        ViewModel viewModel = mProjects.get(position);

        // The synthetic rows are defined with these same constants, so their data source ids
        // identify them. Any DTO that matches none of the checks, including every project row
        // except those with the "cmp-only-project" id, is shown as a local project.
        if (viewModel.getDTO().getDataSourceId().equals(CMP_DTO_ID_VIEW_LOGIN))
        {
            return VT_TEASER;
        }

        if (viewModel.getDTO().getDataSourceId().equals("cmp-only-project"))
        {
            return VT_PROJECT_ONLINE;
        }

        if (viewModel.getDTO().getDataSourceId().equals(DTO_ID_VIEW_EMPTY))
        {
            return VT_PROJECTS_EMPTY;
        }

        return VT_PROJECT_OFFLINE;
    }

    @Override
    public View getSize(final int position, View view, final ViewGroup viewGroup)
    {
        switch (getItemViewType(position))
        {
            case VT_PROJECT_ONLINE:
                ViewProjectRemote projectOnline = (ViewProjectRemote) view;
                if (projectOnline == null)
                {
                    projectOnline= new ViewProjectRemote(viewGroup.getContext(),
                                                    mAnalytics,
                                                    getServiceProjects(),
                                                    mMobileWarnerInfoProvider,
                                                    mProjectsDataSet);
                }
                return projectOnline;
            case VT_TEASER:
                ViewCMP teaser = (ViewCMP) view;
                if (teaser == null)
                {
                    teaser = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
                }
                teaser.setModel(getItem(position));
                return teaser;

            case VT_PROJECT_OFFLINE:
                ViewProjectLocal projectOffline = (ViewProjectLocal) view;
                if (projectOffline == null)
                {
                    projectOffline = new ViewProjectLocal(viewGroup.getContext(),
                                                        mAnalytics,
                                                        getServiceProjects(),
                                                        mMobileWarnerInfoProvider,
                                                        mProjectsDataSet);
                }
                return projectOffline;

            case VT_PROJECTS_EMPTY:
                ViewProjectsEmpty empty = (ViewProjectsEmpty) view;
                if (empty == null)
                {

                    // The current mViewMode is passed only when the view is created; a recycled
                    // placeholder keeps the mode it was built with.
                    empty = new ViewProjectsEmpty(viewGroup.getContext(), mViewMode);
                }
                return empty;
            default:
                throw new Panic();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        final ViewModel model = getItem(position);
        switch (getItemViewType(position))
        {
            case VT_PROJECT_ONLINE:
                ViewProjectRemote projectOnline= (ViewProjectRemote) view;
                if (projectOnline== null)
                {
                    projectOnline= new ViewProjectRemote(viewGroup.getContext(),
                                                    mAnalytics,
                                                    getServiceProjects(),
                                                    mMobileWarnerInfoProvider,
                                                    mProjectsDataSet);
                }

                projectOnline.setModel(model);
                return projectOnline;

            case VT_TEASER:
                ViewCMP teaser = (ViewCMP) view;
                if (teaser == null)
                {
                    teaser = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
                }
                teaser.setModel(model);
                // The lambda reads mOnClickLogout when clicked, so a handler set after binding
                // still takes effect, and a null handler makes the click do nothing.
                teaser.setOnClickLogout(() -> {
                    if (mOnClickLogout != null)
                    {
                        mOnClickLogout.run();
                    }
                });
                return teaser;

            case VT_PROJECT_OFFLINE:
                ViewProjectLocal projectOffline = (ViewProjectLocal) view;
                if (projectOffline == null)
                {
                    projectOffline = new ViewProjectLocal(viewGroup.getContext(),
                                                        mAnalytics,
                                                        getServiceProjects(),
                                                        mMobileWarnerInfoProvider,
                                                        mProjectsDataSet);
                }
                projectOffline.setModel(model);
                // The local project view also carries its model as its tag, which the remote view
                // is not given.
                projectOffline.setTag(model);
                return projectOffline;

            case VT_PROJECTS_EMPTY:
                ViewProjectsEmpty empty = (ViewProjectsEmpty) view;
                if (empty == null)
                {

                    empty = new ViewProjectsEmpty(viewGroup.getContext(), mViewMode);
                }

                empty.setModel(model);
                // Runs on every bind of the placeholder row, so the listener may be called many
                // times while the row is on screen.
                if (mListenerOnEmptyProjectsShown != null)
                {
                    mListenerOnEmptyProjectsShown.onEmptyProjectsViewShown();
                }
                return empty;
            default:
                throw new Panic();
        }
    }

    public ViewModel.ViewModelMode getProjectViewModelMode()
    {
        return mProjectViewModelMode;
    }

    public void setProjectViewModelMode(ViewModel.ViewModelMode mode)
    {
        // Any rows built from here on pick up the new mode when they are filtered, and updateModel
        // sets it on every row now listed.
        Exec.assertMainThread();
        mProjectViewModelMode = mode;
        updateModel();
    }

    public void setViewMode(ViewMode mode)
    {
        // No re-filtering is needed, because both filtered lists are kept whatever the mode is;
        // updateModel only changes which of them are shown.
        mViewMode = mode;
        updateModel();
    }

    public void setVisibleTypes(ProjectType[] visibleTypes)
    {
        // Stores the types only; the shown rows keep the old filter until applyFilter or a data
        // set update runs filter again.
        mVisibleTypes = visibleTypes;
    }

    public ProjectType[] getVisibleTypes()
    {
        return mVisibleTypes;
    }
}
