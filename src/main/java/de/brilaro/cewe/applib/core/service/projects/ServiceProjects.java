/*
 * Runs project operations such as push, pull, rename, restore, delete, clone, export and import as
 * jobs that one central loop processes one at a time. Each request builds a job and puts it on a
 * wait queue and a processing queue. It also writes the job's JSON into a "jobs" folder of a local
 * queue storage, so the constructor can read it back and re-queue it after a restart. A separate
 * notifier thread signals the waiting state of queued jobs, and the central loop takes no new job
 * while such signals are still pending. Jobs that throw are kept in a failed list, one per project
 * id, where they can be retried, cancelled or given a force-lock flag; destroy() ends both threads
 * with a terminate job.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.remote.RemoteStatus;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.annotations.InMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;

/**
 * Queues project jobs (push, pull, rename, ...) and processes them one after another.
 */
public class ServiceProjects implements Destroyable {
    /**
     * Folder in the queue storage holding one serialized job per job id
     */
    private static final String DIR_JOBS = "jobs";

    /**
     * Pending jobs, processed one by one by the central queue
     */
    private final BlockingQueue<ProjectJob> mProjectJobs;
    /**
     * Jobs which still have to be signaled via {@link ProjectJob#notifyWait()}; the central queue does not take a
     * new job while this is not empty.
     */
    private final BlockingQueue<ProjectJob> mProjectJobsToWait;

    /**
     * Workspace that supplies project data sources, resources and the global data source pool.
     */
    private final CWWorkspace mWorkspace;
    private final Cart mCart;
    /**
     * Runs the restore task and the central processing loop; the restore task is submitted here
     * first.
     */
    private final Executor mExecutor;
    /**
     * Runs the loop that takes jobs from mProjectJobsToWait and signals them as waiting.
     */
    private final Executor mWaitExecutor;
    /**
     * Failed jobs, at most one per project id; every access synchronizes on this list, because the
     * central loop and callers of retry, cancel and the queries all use it.
     */
    private final List<FailedJob> mFailedJobs;
    /**
     * Queue storage under the persistency folder; a queued job is stored at jobs/<jobId> until it
     * succeeds or is cancelled.
     */
    private final DataSource mQueueStorage;
    /**
     * Volatile so that a flag set by destroy() or by either loop is seen by the other threads.
     */
    private volatile boolean mShutdown;
    /**
     * Job the central loop is processing, or null between jobs; readers copy it into a local
     * first, because the loop may reset it at any moment.
     */
    private ProjectJob mCurrentJob;

    public ServiceProjects(CWWorkspace workspace, Cart cart, File persistencyFolder) {
        this.mWorkspace = workspace;
        this.mCart = cart;
        mProjectJobs = new LinkedBlockingQueue<ProjectJob>();
        mProjectJobsToWait = new LinkedBlockingQueue<ProjectJob>();
        mExecutor = Exec.newFixedThreadPool(1,
                                            "central project queue",
                                            1
        );
        mWaitExecutor = Exec.newFixedThreadPool(1,
                                                "notify wait executor",
                                                1
        );
        mFailedJobs = new ArrayList<FailedJob>();
        // Jobs are persisted below the "unix" subfolder of the given persistency folder.
        File uxPath = new File(persistencyFolder, "unix");

        try {
            // The folder must exist before the sub data source is opened on it; if access is
            // denied the service cannot store jobs, so it panics.
            Files.mkdirs(uxPath);
        } catch (Files.AccessDeniedException e) {
            throw new Panic(e); // we tried our best
        }


        mQueueStorage = VFS.subDataSource("ServiceProjects.QueueStorage", uxPath).get();

        // Must run after mQueueStorage is set; it is submitted to mExecutor before the central
        // loop task created below.
        restoreQueueAsync();

        // signals the waiting state of each queued job on a separate thread
        Task.create(mWaitExecutor, () -> {
            while (!mShutdown) {
                try {
                    // Blocks until a job arrives; the terminate job from destroy() wakes this
                    // thread and ends the loop.
                    ProjectJob job = mProjectJobsToWait.take();
                    if (job.getKind() == QueueJobKind.TERMINATE) {
                        break;
                    }
                    job.notifyWait();
                    // Spaces the signals of consecutive jobs at least 10 ms apart.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends both loops by setting the shared flag.
                    mShutdown = true;
                    LoggerFactory.getLogger(getClass()).warn("notify wait failed: ", e);
                }
            }
            return Result.none();
        }).logErr();

        Task.create(mExecutor, () -> {
            try {
                while (!mShutdown) {

                    /*
                    only take the next job once every queued job has been signaled as waiting
                     */


                    if (!mProjectJobsToWait.isEmpty()) {
                        // we have to wait
                        continue;
                    }
                    try {
                        // Blocks until a job is queued; take() removes it only from the processing
                        // queue, the notifier removes it from the wait queue.
                        ProjectJob thisJob = mProjectJobs.take();
                        // Published so that getProjectJob, isSafeToModify and cancel can still see
                        // the job, which is no longer in mProjectJobs after take().
                        mCurrentJob = thisJob;

                        try {
                            // The terminate job is recognised by its kind before process() runs,
                            // so its process() is never called here.
                            if (mCurrentJob.getKind() == QueueJobKind.TERMINATE) {
                                mShutdown = true;
                                break;
                            }

                            // Progress 0 is published before process() and progress 1 only after
                            // it returns; an exception from process() skips the final progress and
                            // the success notification.
                            thisJob.notifyProcessing();
                            thisJob.getProgressContext().publishProgress(0f);
                            thisJob.process();
                            thisJob.getProgressContext().publishProgress(1f);
                            // Only a job that finishes normally has its stored file deleted; a
                            // failed job keeps its file and is restored again after a restart.
                            thisJob.notifySuccess();

                            // delete but dont care

                            Task.create(Exec.inMainBackground(), () -> DS.delete(mQueueStorage, Path.create(DIR_JOBS,
                                                                                                            thisJob.getJobId()
                            )).logErr());
                        } catch (InterruptProcessingException ex) {
                            // A job throws this to stop the queue rather than to be recorded as a
                            // failure.
                            mShutdown = true;
                        } catch (Throwable e) {

                            // cancel() sets this flag on the running job; a cancelled job that
                            // throws is reported as cancelled and then as succeeded, and never
                            // enters the failed list.
                            if (thisJob.isCanceled()) {
                                LoggerFactory.getLogger(getClass()).warn("job has been cancelled: ", e);
                                thisJob.notifyCancel();
                                thisJob.notifySuccess();
                            } else {
                                // Any other throwable, errors included, is recorded for retry and
                                // reported to the job.
                                notifyFail(thisJob, e);
                            }
                        } finally {
                            // Cleared on every exit path, including the terminate break, so the
                            // queries never report a finished job as running.
                            mCurrentJob = null;

                        }
                    } catch (InterruptedException e) {
                        // An interrupt while blocked in take() stops the loop.
                        mShutdown = true;
                    }
                }
            } finally {
                // Logged however the loop ends, including through an unexpected exception.
                LoggerFactory.getLogger(getClass()).info("shutdown projects queue");
            }
            return Result.none();
        }).logErr();
    }

    private void notifyFail(ProjectJob thisJob, Throwable error) {
        // Earlier failures for the same project id are dropped, so only the latest failure per
        // project id is kept; iterating over a copy allows removing entries inside the loop.
        synchronized (mFailedJobs) {
            for (FailedJob job : new ArrayList<>(mFailedJobs)) {
                if (job.getLocalOrRemoteId().equals(thisJob.getProjectId())) {
                    mFailedJobs.remove(job);
                }
            }
            // The job's JSON is kept so replay() and cancel() can rebuild an equivalent job later.
            mFailedJobs.add(new FailedJob(error, thisJob.getProjectId(), thisJob.getJobId(), thisJob.toJson()));
        }
        // The job itself is notified after the lock is released.
        thisJob.notifyFail(error);
    }

    private void restoreQueueAsync() {
        // The stored jobs are listed before the constructor returns, so a job added and persisted
        // meanwhile is not restored a second time.
        Result<List<DTO>, DSErr> reset = DS.list(mQueueStorage, Path.create(DIR_JOBS)).logErr();
        Task.create(mExecutor, () -> {
            // catch up
            if (reset.isOk()) {
                LoggerFactory.getLogger(getClass()).info("restoring {} jobs", reset.get().size());
                for (DTO dto : reset.get()) {
                    Path path = dto.get(DTPath.class).assertOk().get();
                    Result<String, DSErr> serializedJob = DS.readUTF8(mQueueStorage, path).logErr();
                    if (serializedJob.isOk()) {
                        try {
                            JSONObject json = new JSONObject(serializedJob.get());
                            Optional<? extends ProjectJob> job = ProjectJob.parse(this, json);
                            if (job.isPresent()) {
                                LoggerFactory.getLogger(getClass()).info("restored {}", json);
                                // doPersist is false because this job was read from the storage.
                                addJob(job.get(), false);
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("cannot restore job {}", path);
                                // Entries that cannot be read, parsed or turned into a job are
                                // deleted, so they are not tried again on every start.
                                DS.delete(mQueueStorage, path).logErr();

                            }
                        } catch (JSONException e) {
                            LoggerFactory.getLogger(getClass()).warn("failed to read json restore-job-config", e);
                            DS.delete(mQueueStorage, path).logErr();
                        }
                    } else {
                        DS.delete(mQueueStorage, path).logErr();
                    }

                }
            }
            return Result.none();
        }).logErr();
    }

    /**
     * Reads the key account from the article provider; a missing entity is treated as
     * unrecoverable and panics.
     */
    int getKeyaccount() {

        try {
            return getCwResources().getArticleProvider().getKeyaccount();
        } catch (EntityNotFoundException e) {
            throw new Panic(e);
        }
    }

    CWResources getCwResources() {
        return getWorkspace().getCWResources();
    }

    /**
     * Returns the publishing side of a project's broadcast channel; for project id "p1" the
     * channel id is "srp/p1".
     */
    ServiceProjectProgress getBroadcastBus(String projectId) {
        return MessageBusFactory.getStandardBroadcastingBus().publish(getBroadcastingId(projectId),
                                                                      ServiceProjectProgress.class
        );
    }

    Cart getCart() {
        return mCart;
    }

    public CWWorkspace getWorkspace() {
        return mWorkspace;
    }

    public String getBroadcastingId(String internalProjectId) {
        return "srp/" + internalProjectId;
    }


    /**
     * Will also write to myphotos
     */
    public void push(final String uId, Context context, AbsAnalyticsCewe analytics) {
        ProjectJobPush push = new ProjectJobPush(this, uId, analytics);
        // notify immediately, not delayed. If the ds is not online, this will not rescue the worst case
        push.notifyWait();
        // The job is queued and persisted only if every source, including the cloud source, comes
        // online; otherwise it is never queued and is only reported as cancelled.
        bringDataSourcesOnline(() -> {
            addJob(push);
        }, () -> {
            push.notifyCancel();
        }, uId, context);
    }

    public void pull(String uId, AbsAnalyticsCewe analytics) {
        // Like the other request methods below, this queues and persists the job and returns
        // before the job runs.
        addJob(new ProjectJobPull(this, uId, analytics));
    }

    public void rename(String uId, String newTitle) {
        addJob(new ProjectJobRename(this, uId, newTitle));
    }

    public void restore(String uId, Snapshot snapshot) {
        addJob(new ProjectJobRestore(this, uId, snapshot));
    }

    public void delete(String uId, boolean removeFromMyPhotos) {
        addJob(new ProjectJobDelete(this, uId, removeFromMyPhotos));
    }

    public void clone(String oldUId, Optional<String> targetNameOrKeep) {
        addJob(new ProjectJobClone(this, oldUId, targetNameOrKeep));
    }

    public void export(String uId, File target, boolean includeUnused) {
        addJob(new ProjectJobExport(this, uId, target, includeUnused));
    }

    public void importAll() {
        addJob(new ProjectJobImportAll(this));
    }

    public Result<Project, CMPErr> getRemoteProject(String remoteId) {
        try {
            return getCMP().getProject(remoteId);
        } catch (ProcessingException e) {
            // A missing cloud source or session is returned as ServiceUnavailable instead of being
            // thrown.
            return Result.err(new CMPErr(CMPErrType.ServiceUnavailable, "myphotos is not configured"));
        }
    }

    private void addJob(ProjectJob job) {
         addJob(job, true);
    }

    private void addJob(ProjectJob job, boolean doPersist){
        // Offered to the wait queue before the processing queue, so the notifier receives every
        // job the central loop will process.
        mProjectJobsToWait.offer(job);
        mProjectJobs.offer(job);
        if (doPersist) {
            // Written in the background under jobs/<jobId>; a job whose toJson() returns null is
            // queued but never stored.
            Task.create(Exec.inMainBackground(), () -> {
                JSONObject json = job.toJson();
                if (json != null) {
                    DS.writeUTF8(mQueueStorage, Path.create(DIR_JOBS, job.getJobId()), json.toString()).logErr();
                    LoggerFactory.getLogger(getClass()).info("saved {}", json);
                }
                return Result.none();
            });
        }
    }

    /**
     * Return, if there is a project job (pending or running)
     */
    public Optional<ProjectJob> getProjectJob(String projectId) {
        // Pending jobs are searched before the running one; the first match by job id or project
        // id is returned.
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, projectId)) {
                return Optional.some(job);
            }
        }
        // Read once into a local, since the central loop may reset the field between the null
        // check and the match.
        ProjectJob currentJob = mCurrentJob;
        if (currentJob != null && applies(currentJob, projectId)) {
            return Optional.some(currentJob);
        }
        return Optional.none();
    }

    /**
     * Lists the projects stored in myphotos.
     */
    public Task<List<Project>> listRemoteProjects() {

        // Runs on the low-priority executor; a missing cloud session and a failed listing both end
        // as a Failed AsyncErr.
        Task<List<Project>> task = Task.create(Exec.inLowPriority(), () -> {
            Result<List<Project>, CMPErr> projectsResult = null;
            try {
                projectsResult = getCMP().getProjects();
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }
            if (projectsResult.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, projectsResult.getErr()));
            }
            return Result.ok(projectsResult.get());
        });
        task.logErr();
        return task;
    }

    public Task<RemoteStatus> compareWithRemote(DTO project) {

        Task<RemoteStatus> task = Task.create(Exec.inLowPriority(), () -> {

            // The local id is the last segment of the project's id path.
            final String localProjectId = project.get(DTId.class).get().getLastSegment();
            final String remoteProjectId = project.get(DTRemoteProjectId.class, null);

            // A project with no remote id gets an empty status on branch "master" without
            // contacting the server.
            if (remoteProjectId == null) {
                return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            }

            // The local project's data source is needed to compare its history with the remote
            // pack repository.
            Result<DataSource, DSErr> dataSourceRef = getWorkspace().loadProjectDataSource(localProjectId);
            if (dataSourceRef.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, dataSourceRef.getErr()));
            }

            Result<CMPRemotePackRepository, CMPErr> remoteRepoResult;
            try {
                remoteRepoResult = CMPRemotePackRepository.open(getCMP(), remoteProjectId);
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));

            }
            if (remoteRepoResult.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, remoteRepoResult.getErr()));
            }


            // The project data source is cast to WIZDataSource to reach getRemoteStatus.
            WIZDataSource dataSourceWIZ = (WIZDataSource) dataSourceRef.get();
            try {
                List<RemoteStatus> status = dataSourceWIZ.getWiz().getRemoteStatus(remoteRepoResult.get(),
                                                                                   false
                );
                // Only the first status is returned; an empty list gives the same empty "master"
                // status as a project without a remote id.
                if (status.size() > 0) {
                    return Result.ok(status.get(0));
                } else {
                    return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
                }
            } catch (PullException | LockException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }


        });

        return task;
    }

    public Task<None> deleteRemote(Project project) {
        // Deletes the remote project on the low-priority executor through the project's own
        // delete().
        return Task.create(Exec.inLowPriority(), project::delete);
    }


    public void retry(String projectIdOrJobId) {
        // Only the first failed job matching the job id or project id is replayed; breaking right
        // after the removal keeps the for-each iterator from being used after the list changed.
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectIdOrJobId)) {
                    mFailedJobs.remove(job);
                    job.replay(this);
                    break;
                }
            }
        }
    }

    public void retryAll() {
        synchronized (mFailedJobs) {
            // Replays every failed job while holding the lock; iterating over a copy allows
            // removing entries inside the loop.
            for (FailedJob job : new ArrayList<>(mFailedJobs)) {
                mFailedJobs.remove(job);
                job.replay(this);
            }
        }
    }

    public boolean isRetryable(String projectIdOrJobId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                // True if a failed job matches the id, so retry() would have something to replay.
                if (applies(job, projectIdOrJobId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSafeToModify(String projectIdOrJobId) {
        // A project counts as safe to modify only when no job for it is pending, running or
        // failed, because a failed job can still be replayed by retry().
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, projectIdOrJobId)) {
                return false;
            }
        }

        ProjectJob currentJob = mCurrentJob;
        if (currentJob != null && applies(currentJob, projectIdOrJobId)) {
            return false;
        }

        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectIdOrJobId)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void cancel(String projectIdOrJobId) {
        // One call can affect up to three jobs: the running one, the first matching pending one
        // and the first matching failed one.
        ProjectJob currentJob = mCurrentJob;
        if (currentJob != null && applies(currentJob, projectIdOrJobId)) {
            // A running job is not stopped, only flagged, and its stored file is removed so it is
            // not restored after a restart; if it then throws, the central loop reports it as
            // cancelled instead of failed.
            DS.delete(mQueueStorage, Path.create(DIR_JOBS, currentJob.getJobId())).logErr();
            currentJob.setCanceled(true);
        }
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, projectIdOrJobId)) {
                // The first matching pending job is dropped before it runs and reported as
                // cancelled.
                mProjectJobs.remove(job);
                DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                job.notifyCancel();
                break;
            }
        }
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectIdOrJobId)) {
                    DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                    mFailedJobs.remove(job);
                    // The failed entry holds only JSON, so a job object is rebuilt from it to send
                    // the cancel notification; if parsing yields nothing, no notification is sent.
                    ProjectJob thisJob = ProjectJob.parse(this, job.getSerializedJob()).asNullable();

                    if (thisJob != null) {
                        thisJob.notifyCancel();
                    }
                    break;
                }
            }
        }
    }

    public Optional<Throwable> getLastFailure(String projectIdOrJobId) {

        // Returns the failure of the first matching entry; because notifyFail keeps one entry per
        // project id, this is the latest failure for that project id.
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectIdOrJobId)) {
                    return Optional.some(job.getFailure());
                }
            }
        }
        return Optional.none();

    }


    public void forceLock(String projectId) {
        // Marks every matching failed job, unlike retry and cancel, which stop at the first match;
        // the flag goes into the stored JSON, so it is part of the job rebuilt on the next retry.
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectId)) {
                    job.setForceLock(true);
                }
            }
        }

    }

    private boolean applies(FailedJob job, String projectIdOrJobId) {
        // A failed job matches either its job id or the project id it was created for.
        return job.getJobId().equals(projectIdOrJobId) || job.getLocalOrRemoteId().equals(projectIdOrJobId);
    }

    private boolean applies(ProjectJob job, String projectIdOrJobId) {
        // Queued jobs are matched the same way, so one id string can select a job either by job id
        // or by project.
        return job.getJobId().equals(projectIdOrJobId) || job.getProjectId().equals(projectIdOrJobId);
    }

    /**
     * Scans the project for the sources it uses, adds the cloud source and tries to bring them all online.
     * Runs onOnline on success, onRejectedOrFailure otherwise.
     */
    @InMain
    private void bringDataSourcesOnline(final Runnable onOnline,
                                        final Runnable onRejectedOrFailure,
                                        String projectId,
                                        Context context) {

        // The project is scanned off the main thread; a scan error becomes a failed AsyncErr.
        Task<Collection<String>> task = Task.create(Exec.inLimitedBackground(), () -> {
            return Common.scanProjectForOnlineSources(getWorkspace(), projectId)
                         .ifErr(AsyncErr::failed);
        });


        // A progress dialog that the user cannot cancel is shown while the scan runs.
        Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
        task.whenDone(Exec.inBackground(), (Function<Result<Collection<String>, ? extends Err<?>>, Result<Collection<String>, AsyncErr>>) collectionAsyncErrResult -> {
            if (collectionAsyncErrResult.hasErr()) {
                return Result.err(collectionAsyncErrResult.getErr());
            } else {
                // The cloud source is required even when the project uses no other online source,
                // so it is added to the scanned collection if it is missing.
                if (!collectionAsyncErrResult.get().contains("cwcloud")) {
                    collectionAsyncErrResult.get().add("cwcloud");
                }
                // Bringing the sources online runs on the background executor; an error there also
                // leads to the failure callback.
                return Common.bringSourcesOnline(context, collectionAsyncErrResult.get()).ifErr(AsyncErr::failed);
            }
        }).whenDone(Exec.inMain(), result -> {
            // Both callbacks run on the main thread.
            if (result.isOk()) {
                onOnline.run();
            } else {
                onRejectedOrFailure.run();
            }
            return Result.none();
        });
    }

    Session getCMP() throws ProcessingException {
        // The cloud source is looked up by the id "SourceCWCloud"; without it no session can be
        // opened.
        Optional<ISourceManager.ISource> sourceById = SM.get().getSourceBySourceId("SourceCWCloud");
        if (!sourceById.isPresent()) {
            throw new ProcessingException("CMP datasource is missing");
        }

        // The source's data source is cast to DataSourceCeweMyPhotos to obtain its session.
        DataSourceCeweMyPhotos remote = (DataSourceCeweMyPhotos) sourceById.get().getDataSource();
        Result<Session, DSErr> session = remote.getSession();
        if (session.hasErr()) {
            // The session error is kept as the cause of the ProcessingException.
            throw new ProcessingException("CMP session is not available", session.getErr().asException());
        }
        return session.get();
    }

    DataSourcePool getPool() {
        return getWorkspace().getGlobalPool();
    }

    @Override
    public void destroy() {
        // Setting the flag does not wake threads blocked in take(), so a terminate job is offered
        // to both queues and each loop ends when it takes it.
        mShutdown = true;
        ProjectJob terminate = new ProjectJob(this, "") {
            @Override
            public void process() throws ProcessingException {
                // Not reached from the central loop, which ends on the TERMINATE kind before
                // calling process().
                throw new InterruptProcessingException();
            }

            @Override
            public QueueJobKind getKind() {
                return QueueJobKind.TERMINATE;
            }

            @Override
            JSONObject toJson() {
                return null;
            }
        };
        // Queued directly rather than through addJob, so it is never written to storage.
        mProjectJobsToWait.offer(terminate);
        mProjectJobs.offer(terminate);
    }


    /**
     * Thrown by a job's process() to stop the central loop; the loop then sets the shutdown flag
     * instead of recording a failure.
     */
    private static class InterruptProcessingException extends ProcessingException {

    }

    /**
     * A job which failed
     */
    private static class FailedJob {
        /**
         * The throwable that made the job fail, as returned by getLastFailure.
         */
        private final Throwable failure;

        private final String localOrRemoteId;
        private final String jobId;
        /**
         * The job's JSON, used to rebuild the job for retry and cancel and to carry the forceLock
         * flag.
         */
        private final JSONObject serializedJob;

        FailedJob(Throwable failure,
                  String localOrRemoteId,
                  String jobId,
                  JSONObject serializedJob) {
            this.failure = failure;
            this.localOrRemoteId = localOrRemoteId;
            this.jobId = jobId;
            this.serializedJob = serializedJob;
        }

        Throwable getFailure() {
            return failure;
        }

        /**
         * Unique job id
         */
        String getJobId() {
            return jobId;
        }

        /**
         * Project id the job was created for, local or remote
         */
        String getLocalOrRemoteId() {
            return localOrRemoteId;
        }

        /**
         * The job as JSON, used to replay it
         */
        JSONObject getSerializedJob() {
            return serializedJob;
        }

        void replay(ServiceProjects projects) {
            // Rebuilds the job from its JSON and queues it without persisting; if parsing yields
            // nothing, nothing is queued.
            Optional<? extends ProjectJob> job = ProjectJob.parse(projects, getSerializedJob());
            if (job.isPresent()) {
                projects.addJob(job.get(), false);
            }
        }

        void setForceLock(boolean forceLock) {
            // Changes the stored JSON in place, so the next replay of this entry includes the
            // flag.
            serializedJob.put("forceLock", forceLock);
        }
    }
}
