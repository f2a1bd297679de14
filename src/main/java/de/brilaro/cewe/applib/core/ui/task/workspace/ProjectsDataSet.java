/*
 * Caches the local and remote project DTO lists, refreshes them asynchronously and reports updates
 * to registered listeners. Each refresh sends onUpdateStart and reserves two tags, one for the
 * local side and one for the remote side, in a PendingRefresh. A side completes its tag through
 * setLocal, through setRemote or directly through checkStop, and once both tags are done
 * onUpdateStop fires and the entry is dropped. Local projects are read from the workspace index on
 * a background executor. Remote projects are listed only after the cloud source's online check,
 * and results are delivered on the main executor. The class also removes projects from the cached
 * lists and counts projects by category and by health status.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.service.projects.CFWAClientMetaInfo;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus.ProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus.ProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery.FilterBuilder;
import std.datasource.abstractions.ds.DSQuery.ProjectionBuilder;
import std.datasource.abstractions.ds.DSQuery.Query;
import std.datasource.abstractions.ds.DSQuery.SortingBuilder;

public final class ProjectsDataSet {

    /**
     * UNKOWN holds until the first remote result. After that the state is NOT_LOGGED_IN when the
     * online check returns false, NO_INTERNET when the check or the listing fails, and LOGGED_IN
     * after a successful listing.
     */
    public enum RemoteState {
        UNKOWN,
        LOGGED_IN,
        NOT_LOGGED_IN,
        NO_INTERNET
    }

    /**
     * Stays UNKOWN if the cloud source is not configured, because in that case setRemote is never
     * called.
     */
    private RemoteState mRemoteState = RemoteState.UNKOWN;
    private final List<ProjectDataSetSourceListener> mListener = new ArrayList<>();
    private final ServiceProjects mServiceProjects;
    private final ContextProvider mContextProvider;
    /**
     * Only the keys are used, by inc, to filter project types before they are counted.
     */
    private final Map<String, ?> mSupportedProjectTypes;
    private List<DTO> mLocalProjects = new ArrayList<>();
    /**
     * Refreshes still running, each holding its local tag and its remote tag.
     */
    private final List<PendingRefresh> mPendingRefreshes;
    private List<DTO> mRemoteProjects = new ArrayList<>();
    /**
     * Grows by 2 with each refresh, so the tags of refreshes that overlap never collide.
     */
    private int mLastTag;


    public ProjectsDataSet(ServiceProjects serviceProjects, ContextProvider contextProvider) {
        mServiceProjects = serviceProjects;
        mContextProvider = contextProvider;
        mSupportedProjectTypes = mServiceProjects.getWorkspace().getProjectModelKinds();
        mPendingRefreshes = new ArrayList<>();
    }

    public ContextProvider getContextProvider() {
        return mContextProvider;
    }

    public ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    /**
     * Registers a listener which is notified about updates of the local and the remote projects.
     */
    public void addListener(ProjectDataSetSourceListener l) {
        mListener.add(l);
    }

    public void removeListener(ProjectDataSetSourceListener l) {
        mListener.remove(l);
    }

    /**
     * The list is stored as given, and listeners receive that same instance, so later calls to
     * delete change what the listeners hold.
     */
    private void setLocal(int tag, List<DTO> dtos) {
        mLocalProjects = dtos;
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedLocal(mLocalProjects);
        }

        checkStop(tag);
    }

    private void setRemote(int tag, List<DTO> dtos, RemoteState remoteState) {
        mRemoteProjects = dtos;
        mRemoteState = remoteState;
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedRemote(mRemoteProjects, remoteState);
        }

        checkStop(tag);
    }

    /**
     * Marks the tag done in the refresh that owns it. It panics when no outstanding refresh has
     * the tag, for example once that refresh was already completed and removed.
     */
    private void checkStop(int tag) {
        PendingRefresh pendingRefresh = null;
        for (PendingRefresh pr : mPendingRefreshes) {
            if (pr.contains(tag)) {
                pendingRefresh = pr;
                pendingRefresh.complete(tag);
                break;
            }
        }

        if (pendingRefresh == null) {
            throw new Panic();
        }

        // Example: for a refresh with tags 4 and 5, setLocal(4) leaves the entry open, and the
        // later setRemote(5) completes it, removes it and sends onUpdateStop.
        if (pendingRefresh.isComplete()) {
            mPendingRefreshes.remove(pendingRefresh);
            for (ProjectDataSetSourceListener l : mListener) {
                l.onUpdateStop();
            }
        }
    }

    /**
     * Returns true if and only if there is a corresponding remote projects found in the
     * current list of remote projects known by the dataset
     */
    public boolean isRemoteProject(String id) {
        // Remote projects are matched by the first segment of their id.
        for (DTO dto : mRemoteProjects) {
            if (id.equals(dto.get(DTId.class, null).getSegment(0))) {
                return true;
            }
        }

        return false;
    }

    /**
     * List of the local projects in the workspace, if known
     */
    public List<DTO> getLocalProjects() {
        return mLocalProjects;
    }

    /**
     * List of the remote projects in the cloud, if known
     */
    public List<DTO> getRemoteProjects() {
        return mRemoteProjects;
    }

    /**
     * Return the current remote state, if known.
     */
    public RemoteState getRemoteState() {
        return mRemoteState;
    }

    /**
     * Local projects are matched by the last id segment and remote ones by the first. The first
     * match is deleted through delete(Id, boolean). If nothing matches, nothing happens.
     */
    public void delete(String anyId, boolean deep) {
        // ids containing a dash are matched against local projects, all others against remote ones
        if (anyId.contains("-")) {
            for (DTO dto : mLocalProjects) {
                Id id = dto.get(DTId.class).get();
                if (id.getLastSegment().equals(anyId)) {
                    delete(id, deep);
                    return;
                }
            }


        } else {
            for (DTO remote : mRemoteProjects) {
                Id id = remote.get(DTId.class).get();
                if (id.getSegment(0).equals(anyId)) {
                    delete(id, deep);
                    return;
                }
            }
        }
    }

    /**
     * Removes the first DTO with an equal id, looking in the local list before the remote list.
     * Listeners hear of it only when deep is true and a project was found. Each listener then
     * receives a full start, local, remote and stop sequence. With deep false the lists change
     * silently.
     */
    public void delete(Id anyId, boolean deep) {
        boolean found = false;
        for (Iterator<DTO> it = mLocalProjects.iterator(); it.hasNext(); ) {
            DTO dto = it.next();
            if (anyId.equals(dto.get(DTId.class, null))) {
                it.remove();
                found = true;
                break;
            }
        }

        if (!found) {
            for (Iterator<DTO> it = mRemoteProjects.iterator(); it.hasNext(); ) {
                DTO dto = it.next();
                if (anyId.equals(dto.get(DTId.class, null))) {
                    it.remove();
                    found = true;
                    break;
                }
            }
        }

        if (found && deep) {
            for (ProjectDataSetSourceListener l : mListener) {
                l.onUpdateStart();
                l.onUpdatedLocal(mLocalProjects);
                l.onUpdatedRemote(mRemoteProjects, mRemoteState);
                l.onUpdateStop();
            }
        }
    }

    public void refresh() {
        refresh(true, true);
    }

    /**
     * Listeners get onUpdateStart before any work begins. Both tags are always reserved, and a
     * side that is not reloaded is completed at once, so the pair can finish. Any call with
     * refreshLocal false takes the last branch, so the remote side is reloaded even when
     * refreshRemove is false too.
     */
    public void refresh(boolean refreshLocal, boolean refreshRemove) {
        Log.d(getClass(), "refreshing data");
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdateStart();
        }

        int tag0 = mLastTag;
        mLastTag++;
        int tag1 = mLastTag;
        mLastTag++;

        mPendingRefreshes.add(new PendingRefresh(tag0, tag1));

        if (refreshLocal && refreshRemove) {
            refreshLocal(tag0);
            refreshRemote(tag1);
        } else if (refreshLocal) {
            refreshLocal(tag0);
            // The remote tag is completed without reloading, so the stop fires as soon as the
            // local load finishes.
            checkStop(tag1);
        } else {
            checkStop(tag0);
            refreshRemote(tag1);
        }
    }


    /**
     * Creates a map which groups a local + remote dataset by the categories. The integers are the
     * according counts of items for each category found. Projects without a known category are
     * not counted.
     */
    public Map<ProjectCategory, Integer> groupBy() {
        // Counts the local and remote lists together. Categories with no projects get no key at
        // all, unlike the zero entries in groupByHealth.
        TreeMap<ProjectCategory, Integer> res = new TreeMap<>();
        for (DTO dto : mLocalProjects) {
            inc(res, dto);
        }

        for (DTO dto : mRemoteProjects) {
            inc(res, dto);
        }

        return res;
    }

    /**
     * Groups the current local projects by categories
     */
    public Map<ProjectCategory, Integer> groupByLocal() {
        TreeMap<ProjectCategory, Integer> res = new TreeMap<>();
        for (DTO dto : mLocalProjects) {
            inc(res, dto);
        }

        return res;
    }

    /**
     * Groups the current remote projects by categories
     */
    public Map<ProjectCategory, Integer> groupByRemote() {
        TreeMap<ProjectCategory, Integer> res = new TreeMap<>();
        for (DTO dto : mRemoteProjects) {
            inc(res, dto);
        }

        return res;
    }

    /**
     * Every health status is set to 0 first, so each one appears in the result. Only local
     * projects are counted, and those without a health value are skipped.
     */
    public Map<ProjectHealthStatus, Integer> groupByHealth() {
        Map<ProjectHealthStatus, Integer> res = new TreeMap<>();
        for (ProjectHealthStatus healthStatus : ProjectHealthStatus.values()) {
            res.put(healthStatus, 0);
        }

        for (DTO dto : mLocalProjects) {
            ProjectHealthStatus health = dto.get(DTProjectHealthStatus.class, null);
            if (health != null) {
                res.put(health, res.get(health) + 1);
            }

        }

        return res;
    }

    /**
     * Adds one to the project's category count. Projects are skipped when their type id is not a
     * supported key, or when either the type lookup or the category lookup gives null. The first
     * project of a category creates its entry with 1.
     */
    private void inc(Map<ProjectCategory, Integer> res, DTO dto) {
        String pt = dto.get(DTProjectType.class, "");
        if (!mSupportedProjectTypes.containsKey(pt)) {

            return;
        }

        ProjectType type = ProjectType.fromId(pt);
        ProjectCategory category = ProjectCategory.fromType(type);


        if (type != null && category != null) {
            Integer val = res.get(category);
            if (val == null) {
                res.put(category, 1);
            } else {
                res.put(category, val + 1);
            }
        }
    }

    private void refreshRemote(final int tag) {
        // The cloud source is looked up by its source id. If it is absent, a warning is logged and
        // only the remote tag is completed, leaving the remote list and state as they were.
        Optional<ISourceManager.ISource> opt = SM.get().getSourceBySourceId("SourceCWCloud");
        if (opt.isPresent()) {
            // A failed online check gives NO_INTERNET and false gives NOT_LOGGED_IN, both with an
            // empty list. True continues to queryOnline, which sets the list later.
            opt.get().isOnline(mContextProvider).whenDone(Exec.inMain(), isOnlineResult -> {
                if (isOnlineResult.isOk()) {
                    if (!isOnlineResult.get()) {
                        setRemote(tag, new ArrayList<>(), RemoteState.NOT_LOGGED_IN);
                    } else {
                        queryOnline(tag);
                    }
                } else {
                    setRemote(tag, new ArrayList<>(), RemoteState.NO_INTERNET);
                }
                return isOnlineResult;
            });
        } else {
            LoggerFactory.getLogger(getClass()).warn("the source {} has not been configured",
                    "SourceCWCloud");
            checkStop(tag);
        }


    }

    /**
     * Lists the cloud projects and converts each one to a DTO, dropping those that cannot be
     * converted. A failed listing sets an empty list with NO_INTERNET.
     */
    private void queryOnline(int tag) {
        mServiceProjects
                .listRemoteProjects()
                .whenDone(Exec.inMain(), listResult -> {
                    if (listResult.logErr().isOk()) {
                        List<DTO> dtos = new ArrayList<>(listResult.get().size());
                        for (Project p : listResult.get()) {
                            Optional<DTO> objectOptional = CFWAClientMetaInfo.createOnlineDTO(p);
                            if (objectOptional.isPresent()) {
                                DTO dto = objectOptional.get();

                                // only list projects which are complete
                                Long up = p.getUploadPercent();
                                // Only an upload percent of exactly 100 is kept. A value of 99 or
                                // null is logged and left out.
                                if (up != null && up == 100) {
                                    dtos.add(dto);
                                } else {
                                    LoggerFactory.getLogger(getClass()).info("ignoring {} @ {}%upload",
                                            p.getId(),
                                            up);
                                }
                            }
                        }

                        setRemote(tag, dtos, RemoteState.LOGGED_IN);

                    } else {
                        setRemote(tag, new ArrayList<>(), RemoteState.NO_INTERNET);
                    }
                    return listResult;
                })
                .logErr();
    }

    private void refreshLocal(final int tag) {
        // loads the normal and the damaged projects of the workspace index in the background
        Task.create(Exec.inBackground(),
                () -> {
                    Result<DataSource, DSErr> idx0 = mServiceProjects.getWorkspace().getIndex();
                    // Without the index the task fails before any query runs.
                    if (idx0.hasErr()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, idx0.getErr()));
                    }

                    Result<List<DTO>, DSErr> res = DS.list(idx0.get(),
                            Query.create(
                                    ProjectionBuilder.all(),
                                    FilterBuilder.declare().where(DTProjectStatus.class).is(ProjectStatus.Normal).finish(),
                                    SortingBuilder.none()));
                    // A failing query for normal projects fails the whole load.
                    if (res.hasErr()) {
                        Log.d(getClass(), String.format("failed local update"), (res.getErr()).asException());
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, res.getErr()));
                    }
                    Log.d(getClass(), String.format("%d local projects", res.get().size()));
                    Result<List<DTO>, DSErr> healthy = DS.list(idx0.get(),
                            Query.create(
                                    ProjectionBuilder.all(),
                                    FilterBuilder.declare().where(DTProjectHealthStatus.class).is(ProjectHealthStatus.DAMAGED).finish(),
                                    SortingBuilder.none()));

                    // Damaged projects are appended to the normal ones only when their query
                    // succeeds. An error in that query still leaves the normal projects as the
                    // result.
                    if (healthy.isOk()) {
                        res.get().addAll(healthy.get());
                    }

                    return Result.ok(res.get());

                })
                .assertOk()
                .whenDone(Exec.inMain(), listResult -> {
                    // Runs on the main executor, like the remote callbacks, so the lists and the
                    // pending refreshes are updated on that one thread.
                    setLocal(tag, listResult.get());
                    return Result.none();
                });
    }


    /**
     * For each refresh, onUpdateStart comes first. onUpdatedLocal and onUpdatedRemote follow in
     * whichever order their results arrive, and onUpdateStop comes once both sides are done.
     * Overlapping refreshes each send their own start and stop.
     */
    public interface ProjectDataSetSourceListener {
        void onUpdateStart();

        void onUpdateStop();

        void onUpdatedLocal(List<DTO> projects);

        void onUpdatedRemote(List<DTO> projects, RemoteState state);
    }

    /**
     * Tracks one refresh's two tags, each with its own done flag. complete panics on a tag it does
     * not hold, which is why checkStop calls contains first.
     */
    private static class PendingRefresh {
        private final int t0;
        private final int t1;
        private boolean doneT0;
        private boolean doneT1;

        PendingRefresh(int t0, int t1) {
            this.t0 = t0;
            this.t1 = t1;
        }

        void complete(int tag) {
            if (tag == t0) {
                doneT0 = true;
            } else if (tag == t1) {
                doneT1 = true;
            } else {
                throw new Panic();
            }
        }

        boolean isComplete() {
            return doneT0 && doneT1;
        }

        boolean contains(int tag) {
            return t0 == tag || t1 == tag;
        }
    }
}
