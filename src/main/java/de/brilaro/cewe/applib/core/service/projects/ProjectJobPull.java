/*
 * A queued job that brings a remote project down to the device. process searches the workspace
 * index for an entry carrying the remote project id. With no match, pullNew creates a local
 * project under the id named in the remote project's client meta info and pulls into it; otherwise
 * pull runs against the existing local project. In local-style resource mode the project's hash
 * resources are then downloaded. One ProgressDelegator maps repository progress onto the first 70%
 * of the job's progress and resource download onto the last 30%.
 */
package de.brilaro.cewe.applib.core.service.projects;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.json.JSONObject;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

class ProjectJobPull extends ProjectJob {
    /**
     * Set only by the analytics-taking constructor; jobs restored through parse leave it null,
     * which is why process checks it before each event.
     */
    private AbsAnalyticsCewe mAnalytics;
    private enum ProgressType {RESOURCE_DOWNLOAD,REPOSITORY_UPDATE}
    /**
     * Shared by pull and ensureHashResourcesOnDevice; each phase sets its type first so its values
     * land in the right range.
     */
    private ProgressDelegator mProgressDelegator = new ProgressDelegator();


    /**
     * Creates a new pull request
     *
     * @param service the owning projects service
     * @param id      the remote project id
     */
    ProjectJobPull(ServiceProjects service, String id,AbsAnalyticsCewe analytics) {
        super(service, id);
        mAnalytics=analytics;
    }

    /**
     * Used by parse to restore a queued job from its stored ids; analytics stay unset.
     */
    private ProjectJobPull(ServiceProjects service, String id, String cmpId) {
        super(service, id, cmpId);
    }

    /**
     * Reads the keys written by toJson and returns none for any other type, so other job kinds can
     * try the same object.
     */
    static Optional<ProjectJobPull> parse(ServiceProjects service, JSONObject o) {
        String type = o.optString("type", "");
        if (type.equals(QueueJobKind.PULL.name())) {
            ProjectJobPull j = new ProjectJobPull(service, o.getString("id"), o.getString("cmpId"));
            // A missing forceLock key reads as false.
            j.setForceLock(o.optBoolean("forceLock", false));
            return Optional.some(j);
        } else {
            return Optional.none();
        }
    }

    @Override
    public void process() throws ProcessingException {
        waitOrCancel();


        Result<DataSource, DSErr> indexR = getWorkspace().getIndex();
        if(indexR.hasErr()){
            throw new ProcessingException("the index cannot be loaded",indexR.getErr().asException());
        }

        String remoteProjectId = getProjectId();

        // Lists every index entry without a filter and keeps the first whose DTRemoteProjectId
        // equals the remote id; entries lacking that field yield null and never match.
        List<? extends DTO> indexEntries = DS.list(indexR.get(), DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none())).assertOk().get();
        DTO existing = null;
        for (DTO indexEntry : indexEntries) {
            if (remoteProjectId.equals(indexEntry.get(DTRemoteProjectId.class, null))) {
                existing = indexEntry;
                break;
            }
        }

        try {

            String activeId = null;
            if (existing == null) {
                //create a new remote project
                if (mAnalytics != null) {
                    mAnalytics.eventProject(ProjectAction.DOWNLOAD);
                }
                // A null result means the remote project no longer exists, so the job ends without
                // error.
                activeId = pullNew(getCMP(), remoteProjectId);

                if (activeId == null) {
                    //abort
                    LoggerFactory.getLogger(getClass()).warn("failed to pull as new project {} because it does not exist anymore", remoteProjectId);
                    return;
                }

            } else {
                //just pull into the existing one below
                if (mAnalytics != null) {
                    mAnalytics.eventProject(ProjectAction.UPDATE_DOWN);
                }
                // The local project id is the last segment of the entry's DTId.
                activeId = existing.get(DTId.class).get().getLastSegment();
                pull(activeId, CMPRemotePackRepository.open(getCMP(), remoteProjectId));

            }


            // Cloud style leaves resources remote; local style copies hash resources to the device
            // after the pull.
            switch (getOnlineResourceMode()) {


                case CLOUD_STYLE:
                    //nothing more to do
                    break;
                case LOCAL_STYLE:
                    //download the hash resources to the device
                    ensureHashResourcesOnDevice(activeId);
                    break;
                default:
                    // Any other mode is treated as impossible.
                    throw new Panic();

            }
        } catch (LockException e) {
            // With force lock the lock for the remote id is deleted and the whole job, index
            // lookup included, runs again; each further LockException repeats the delete and
            // retry.
            if (isForceLock()) {

                deleteLock(remoteProjectId);
                //retry now
                process();

            } else {
                throw new ProcessingException(e);
            }
        } catch (PullException | PushException e) {
            throw new ProcessingException(e);
        }


    }

    /**
     * An incompatible protocol version only logs and skips resources; other load errors and a
     * missing model throw, and models that do not implement ProjectResourceAccess are left as they
     * are.
     */
    private void ensureHashResourcesOnDevice(String localProjectId) throws ProcessingException {
        Result<? extends CWProject<?>, DSErr> projectR = getWorkspace().load(localProjectId);
        if (projectR.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
            LoggerFactory.getLogger(getClass()).warn("downloaded an incompatible project, ignoring hashResources");
            return;
        }
        if (projectR.hasErr()) {
            throw new ProcessingException("failed load project", projectR.getErr().asException());
        }
        Object model = projectR.get().getModel().asNullable();
        if (model == null) {
            throw new ProcessingException("Project has no model");
        }



        if (model instanceof ProjectResourceAccess) {
            ProjectResourceAccess resourceAccess = (ProjectResourceAccess) model;
            List<Id> idList = new ArrayList<>();
            for (ProjectResourceAccess.ResourceHolder resource : resourceAccess.getResources()) {
                Id id = resource.getId();
                if (id == null) {
                    continue;
                }
                // Only ids from the "hr" data source are hash resources; null ids are skipped
                // earlier.
                if (id.getDataSourceId().equals("hr")) {
                    idList.add(id);
                }
            }


            DataSourceHashResources.HashResourceContext ctx = getHashResources().createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, idList);
            // From here the download's values map into 0.7 to 1.0 of the job's progress.
            mProgressDelegator.setProgressType(ProgressType.RESOURCE_DOWNLOAD);
            ctx.downloadResources(new Progress<ByteProgress>() {
                @Override
                public void publishProgress(ByteProgress progress) {
                    mProgressDelegator.publishProgress(progress.getProgress());
                }

                @Override
                public boolean isInterrupted() {
                    return mProgressDelegator.isInterrupted();
                }
            });

            // With nothing to download, 0.9 is published, which the delegator turns into 0.7 + 0.9
            // * 0.3 = 0.97.
            if(idList.size()==0){
                mProgressDelegator.publishProgress(0.9f);
            }


        }

    }

    /**
     * Returns null only when the remote project is not found; the local id comes from the remote
     * project's metadata rather than from the index.
     */
    @Nullable
    private String pullNew(Session cmp, String remoteProject) throws ProcessingException, LockException, PullException, PushException {
        //load the cmp project, i.e. the name, image, ...
        Result<Project, CMPErr> projectR = cmp.getProject(remoteProject);
        if (projectR.isErr(CMPErrType.ObjectNotFound)) {
            return null;
        }
        if (projectR.hasErr()) {
            throw new ProcessingException(projectR.getErr().asException());
        }

        // The client meta info is JSON whose "id" field names the local project to create.
        String localProjectId = new JSONObject(projectR.get().getClientMetaInfo()).getString("id");

        //ask the workspace to create a new local project to pull into
        try {
            try {
                // Starting and stopping a custom project creates the empty local project the pull
                // writes into; if the id is rejected, an already existing project with that id is
                // opened and reused instead.
                getWorkspace().startCustomProject(localProjectId,true);
                getWorkspace().stopCustomProject(localProjectId);
            } catch (CWWorkspace.InvalidProjectId e) {
                LoggerFactory.getLogger(getClass()).warn("failed to create custom project ", e);
                //if the existing local project can still be opened, it can be used
                Result<DataSource, DSErr> result = getWorkspace().loadProjectDataSource(localProjectId);
                if(!result.logErr().isOk()){
                    throw new ProcessingException("unable to recover local project to pull a remote into. local="+localProjectId+" remote="+remoteProject);
                }else{
                    LoggerFactory.getLogger(getClass()).info("looks good, was able to open it");
                }
            }
        } catch (IOException e) {
            throw new ProcessingException(e);
        }

        // pull may still return quietly if the remote vanished since getProject, and the local id
        // is returned anyway.
        pull(localProjectId, CMPRemotePackRepository.open(cmp, remoteProject));

        return localProjectId;
    }

    /**
     * A repository that is not found only logs and returns, so process goes on to the resource
     * step; other repository or data source errors throw.
     */
    private void pull(String localProjectId, Result<CMPRemotePackRepository, CMPErr> repositoryResult) throws ProcessingException, LockException, PullException, PushException {

        if (repositoryResult.isErr(CMPErrType.ObjectNotFound)) {
            LoggerFactory.getLogger(getClass()).warn("failed to pull remote into existing project {} because remote does not exist anymore", localProjectId);
            return;
        }

        if (repositoryResult.hasErr()) {
            throw new ProcessingException(repositoryResult.getErr().asException());
        }

        Result<DataSource, DSErr> dsResult = getWorkspace().loadProjectDataSource(localProjectId);
        if (dsResult.hasErr()) {
            throw new ProcessingException(dsResult.getErr().asException());
        }
        // The cast requires the project data source to be WIZ-backed.
        WIZDataSource wizDataSource = (WIZDataSource) dsResult.get();

        try {
            mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE);
            // Pull then push on the "master" branch with AUTO_MERGE_OVERWRITE; both report through
            // the delegator into 0 to 0.7, so the reported progress can run over that range twice.
            wizDataSource.getWiz().pull("master", repositoryResult.get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, mProgressDelegator);
            wizDataSource.getWiz().push("master", repositoryResult.get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, mProgressDelegator);
            // Index update errors are logged, not thrown, so a pulled project still counts as
            // done.
            getWorkspace().updateIndex(localProjectId).logErr();
        } finally {
            // Releases the data source even when pull or push throws.
            Lang.destroy(wizDataSource);
        }
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.PULL;
    }

    /**
     * Its keys match what parse reads back when the queue is restored.
     */
    @Override
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        object.put("type", getKind().name());
        object.put("cmpId", getProjectId());
        object.put("id", getJobId());
        object.put("forceLock", isForceLock());
        return object;
    }


    /**
     * Scales a phase's 0..1 progress into the job's range: 0.5 during repository update publishes
     * 0.35, and 0.5 during resource download publishes 0.7 + 0.15 = 0.85. Interruption is read
     * straight from the job's progress context.
     */
    private class ProgressDelegator implements Progress<Float> {
        /**
         * Starts in repository mode, the first phase of every pull.
         */
        ProgressType mType = ProgressType.REPOSITORY_UPDATE;

        public void setProgressType(ProgressType type) {
            mType = type;
        }

        @Override
        public void publishProgress(Float progress) {
            if (mType == ProgressType.REPOSITORY_UPDATE) {
                getProgressContext().publishProgress(progress * 0.7f);
            } else if (mType == ProgressType.RESOURCE_DOWNLOAD) {
                getProgressContext().publishProgress(0.7f + progress * 0.3f);
            }
        }

        @Override
        public boolean isInterrupted() {
            return getProgressContext().isInterrupted();
        }
    }

}
