/*
 * Manages a folder of projects on disk. It opens the underlying project workspace, maps each
 * project model kind to a CWProject class, and creates, copies, loads, exports and imports
 * projects. Loading reads the stored model kind to pick the class, opens the project once so that
 * class can supply its migrations, then reopens the migrated project and rejects a model version
 * mismatch. Every loaded project gets a data source pool merged from the global pool, the resource
 * pool and its own data. Exports and archive imports stage their work in folders with random names
 * before moving the results into place. Legacy imports scan detached projects, check free disk
 * space, then rebuild each project revision by revision on a thread pool.
 */
package de.brilaro.cewe.project;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.cewe.project.mps2014.MPS_2014;
import de.brilaro.cewe.project.mps2016.MPS_2016;
import de.brilaro.cewe.project.mps2x.MPS_2x;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.Workspace;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.zip64.DataSourceZip64;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Panic;
import std.RefInt;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionTime;

/**
 * A cwx2 project workspace. That is the root folder where all projects live in a well managed way.
 */
public final class CWWorkspace {

    /**
     * With the value 1 the default index definition is requested under the name "mps-1"; another
     * value selects a differently named index.
     */
    private static final int INDEX_VERSION = 1;
    /**
     * Prefix for the ids of project data sources, combined with a project id or a staging folder
     * name, for example "data" plus the folder name.
     */
    final String DS_ID_PRJ_DATA_NAME = "data"; //do not use anything else
    /**
     * Workspace root; mImport, mTmp and mLegacy are its subfolders import, tmp and legacy, and
     * projects live under root/wiz.
     */
    private final File mRoot;
    private final File mImport;
    private final File mTmp;
    private final File mLegacy;
    private final Workspace mWorkspace;
    private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefaultIndex;
    /**
     * Maps a model kind to its project class. addProjectModelKinds rebuilds it, and load and
     * performImport read it. It stays empty until that call, so before it no stored project can be
     * loaded by kind.
     */
    private Map<String, Class<? extends CWProject<?>>> mModelTypes;
    private Executor mAsyncExecutor;
    private DataSourcePool mGlobalPool;
    /**
     * Cache attached to every pool built by createPool; it is null until setDataSourcePoolCache is
     * called.
     */
    private DataSource mPoolCache;
    private CWResources mCWResources;
    private String mDeviceId;
    /**
     * Upper bound of legacy revisions imported per project; performImport drops the older ones
     * beyond it.
     */
    private int mMaxRevisionsToMigrate = 5;

    private CWWorkspace(File root, Workspace workspace, CWResources cwResources, DataSourcePool globalPool, String deviceId) {
        mRoot = root;
        mImport = new File(mRoot, "import");
        mTmp = new File(mRoot, "tmp");
        mLegacy = new File(mRoot, "legacy");
        mWorkspace = workspace;
        // With INDEX_VERSION 1 this asks for the index definition named "mps-1".
        mDefaultIndex = CWProjectIndex.getDefaultIndex("mps-" + INDEX_VERSION);
        mModelTypes = new HashMap<>();
        // getIndexAsync and every async* method run their work on this limited background
        // executor.
        mAsyncExecutor = Exec.inLimitedBackground();
        mGlobalPool = globalPool;
        mCWResources = cwResources;
        mDeviceId = deviceId;
        // The three subfolders are created up front so later imports and exports can stage files
        // in them; failing to create any of them aborts construction with a Panic.
        try {
            Files.mkdirs(mLegacy);
            Files.mkdirs(mTmp);
            Files.mkdirs(mImport);
        } catch (IOException e) {
            throw new Panic(e);
        }
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public CWResources getCWResources() {
        return mCWResources;
    }

    /**
     * Only pools created after this call see the new resources, because createPool reads their VFS
     * pool on each call.
     */
    public void setCWResources(CWResources CWResources) {
        mCWResources = CWResources;
    }

    Executor getAsyncExecutor() {
        return mAsyncExecutor;
    }

    public void setGlobalPool(DataSourcePool dataSourcePool) {
        mGlobalPool = dataSourcePool;
    }

    public DataSourcePool getGlobalPool() {
        return mGlobalPool;
    }

    public void setDataSourcePoolCache(DataSource dataSource) {
        mPoolCache = dataSource;
    }

    /**
     *
     * @param path an existing directory which must be a CW2 root folder
     * @param cwResources the implementation to use
     * @param globalPool initially set as global data source pool for a project
     * @param deviceId a name for this device
     * @return a workspace wrapper
     */
    public static Result<CWWorkspace, DSErr> open(File path, CWResources cwResources, DataSourcePool globalPool, String deviceId) {
        // The wrapper is only built when the directory opens as a workspace; otherwise that error
        // is returned, and the constructor itself may still throw Panic while creating subfolders.
        return Workspaces.fromDirectory(path).ifOk(workspace -> {
            return Result.ok(new CWWorkspace(path, workspace, cwResources, globalPool, deviceId));
        });
    }

    /**
     * Loads the default project index of this workspace in the background.
     *
     * @return the project index
     */
    public TaskWithProgress<DataSource, Float> getIndexAsync() {
        // The task context is handed to the index lookup, which lets the lookup report float
        // progress through the returned task.
        return TaskWithProgress.create(mAsyncExecutor, Float.class, ctx -> mWorkspace.getIndices().get(mDefaultIndex, ctx));
    }

    public Result<DataSource, DSErr> getIndex() {
        return mWorkspace.getIndices().get(mDefaultIndex);
    }

    public void addProjectModelKinds(Class<? extends CWProject<?>>... types) {
        // The map is rebuilt from this call's arguments only and then replaces mModelTypes, so
        // kinds registered by an earlier call are dropped. If two classes report the same kind,
        // the later one in the argument list wins.
        Map<String, Class<? extends CWProject<?>>> modelTypes = new HashMap<>();
        for (Class<? extends CWProject<?>> type : types) {
            // newInstance calls onPreCreate and throws Panic for a class without a public
            // no-argument constructor, so such a class stops registration before the check below
            // runs.
            String modelKind = newInstance(type).getProjectModelKind();
            modelTypes.put(modelKind, type);
        }
        mModelTypes = modelTypes;

        // Second pass: each registered kind must match an id of PhotoworldProjectType. A class
        // whose reflective instantiation or getProjectModelKind call fails is skipped here.
        for (Class<? extends CWProject<?>> type : types) {
            String modelKind = null;
            try {
                Object inst = type.newInstance();
                modelKind = (String) type.getMethod("getProjectModelKind").invoke(inst);
            } catch (Exception e) {
                //ignore
                continue;
            }
            final String finalModelKind = modelKind;
            boolean valid = false;
            for (PhotoworldProjectType worldProjectType : PhotoworldProjectType.values()) {
                if (worldProjectType.getId().equals(modelKind)) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                // An unlisted kind schedules a task on the main executor that ends the process. It
                // starts a thread that prints the stack trace repeatedly, waits on the lock,
                // sleeps ten seconds and calls System.exit(1).
                Task.create(Exec.inMain(), () -> {
                    final Object lock = new Object();

                    synchronized (lock) {
                        try {
                            throw new RuntimeException("Projecttype " + finalModelKind + " is not enumerated in 'PhotoworldProjectType'! Aborting. Fix This!");
                        } catch (Throwable e) {
                            final Throwable finalE = e;
                            // The helper thread needs the same lock to notify, and it can only get
                            // it once the task thread has entered lock.wait in the finally block
                            // and released it.
                            new Thread(() -> {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                                while (true) {
                                    finalE.printStackTrace();
                                }
                            }).start();
                        } finally {
                            try {
                                lock.wait();
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                            }
                            System.exit(1);
                        }
                    }

                    return Result.none();
                });
            }
        }
    }

    public Map<String, Class<? extends CWProject<?>>> getProjectModelKinds() {
        // Returns a copy, so changes by the caller do not alter the registered kinds.
        return new HashMap<>(mModelTypes);
    }

    public File startCustomProject(String projectId, boolean mustNew) throws IOException, InvalidProjectId {
        // A custom project is a folder wiz/<projectId>. mustNew true requires that folder to be
        // absent, false requires it to exist; a violation throws InvalidProjectId.
        File wizDir = new File(new File(mRoot, "wiz"), projectId);
        if (mustNew && wizDir.exists()) {
            throw new InvalidProjectId(projectId);
        }
        if (!mustNew && !wizDir.exists()) {
            throw new InvalidProjectId(projectId);
        }
        Files.mkdirs(wizDir);
        // A sibling directory named <projectId>.rm is created next to the project folder and stays
        // there until stopCustomProject deletes it.
        File rmFile = new File(wizDir.getParentFile(), wizDir.getName() + ".rm");
        Files.mkdirs(rmFile);
        return wizDir;
    }

    public void stopCustomProject(String projectId) throws IOException, InvalidProjectId {
        // Requires the project folder to exist, deletes its sibling .rm directory, then refreshes
        // this id's entry in the workspace index; an index error is rethrown as an IOException
        // that wraps it.
        File wizDir = new File(new File(mRoot, "wiz"), projectId);
        if (!wizDir.exists()) {
            throw new InvalidProjectId(projectId);
        }
        File rmFile = new File(wizDir.getParentFile(), wizDir.getName() + ".rm");
        Files.delete(rmFile);


        Result<None,DSErr> res= mWorkspace.getProjects().updateIndex(projectId);
        if (res.hasErr()){
            throw new IOException(res.getErr().asException());
        }
    }

    public Result<None,DSErr> updateIndex(String prjId){
        return mWorkspace.getProjects().updateIndex(prjId);
    }


    public Result<? extends CWProject<?>,DSErr> createCopy(String projectId){
        // The source is loaded with type detection; if that fails, copyRes carries the same error
        // and no copy is created.
        Result<? extends CWProject<?>, DSErr> project=load(projectId);

        Result<Project, DSErr> copyRes = project.ifOk(prj -> mWorkspace.getProjects().create(prj.getProject()));
        // Only a failed copy destroys the source here; on success the source handle stays open
        // because the migrations below take it as an argument.
        if (project.isOk() && copyRes.hasErr()) {
            project.get().destroy();
        }
        return copyRes.ifOk(src -> {
            // Both rewrite migrations run on the new copy, with the loaded source project as their
            // argument.
            src.run(new Migrate_RewriteVirtualFileSystemToDataSource(project.get()));
            src.run(new Migrate_RewriteUrisInVideoProperties(project.get()));


            //both handles are closed before the copy is loaded again
            src.destroy();
            project.get().destroy();
            // Reloading by id runs type detection and the model migrations on the copy and returns
            // a fresh handle.
            return load(src.getId());
        });
    }

    public <Prj extends de.brilaro.cewe.project.CWProject> Result<Prj, DSErr> create(Class<Prj> type, String displayName, DTProjectStatus.ProjectStatus status) {
        // An empty project is allocated first and saveInit writes its metadata. The Result of
        // saveInit is not inspected, so the typed load below decides whether creation succeeds.
        Result<Project, DSErr> project = mWorkspace.getProjects().create();
        project.ifOk(prj -> saveInit(type, project.get(), displayName, status));
        if (project.isOk()) {
            // The creation handle is destroyed before the typed load opens the project again.
            project.get().destroy();
        }
        Result<Prj, DSErr> result = project.ifOk(prj -> load(type, prj.getId()));
        // ifOk hands back the same result object, so an error from load is returned unchanged.
        return result.ifOk(r -> result);
    }

    <Prj extends CWProject> Result<None, DSErr> saveInit(Class<Prj> type, Project project, String displayName, DTProjectStatus.ProjectStatus status) {
        // A separate instance of the model class only supplies the kind and the model version to
        // record.
        CWProject projectInstance = newInstance(type);
        return project.run(new ProjectProcessor<None>() {
            @Override
            public Result<None, DSErr> apply(DataSourceTransaction dataSourceTransaction) {

                // The writes are chained so the first failing write stops the rest, in this order:
                // type, model version, creation time in epoch milliseconds, status and display
                // name. loadInternal later compares the stored version with getModelVersion.
                return Scrapers.writeProjectType(dataSourceTransaction, projectInstance.getProjectModelKind())
                        .ifOk(none -> Scrapers.writeProjectVersion(dataSourceTransaction, projectInstance.getModelVersion()))
                        .ifOk(none -> Scrapers.writeProjectCreatedAt(dataSourceTransaction, System.currentTimeMillis()))
                        .ifOk(none -> Scrapers.writeProjectStatus(dataSourceTransaction, status))
                        .ifOk(none -> Scrapers.writeProjectName(dataSourceTransaction, displayName));

            }

            @Override
            public JSONObject describe() {
                return new JSONObject();
            }
        });
    }

    public <Prj extends CWProject> Task<Prj> asyncCreate(final Class<Prj> type, final String displayName, final DTProjectStatus.ProjectStatus status) {
        return Task.create(mAsyncExecutor, () -> create(type, displayName, status));
    }

    public Task<? extends CWProject<?>> asyncCreateCopy(final String projectId) {
        return Task.create(mAsyncExecutor, () -> createCopy(projectId));
    }

    public <Prj extends de.brilaro.cewe.project.CWProject> Prj newInstance(Class<Prj> type) throws Panic {
        // Every model instance is built here, so onPreCreate links it to this workspace before any
        // other lifecycle call. Any reflective or onPreCreate exception becomes a Panic.
        try {
            Prj prj = type.newInstance();
            prj.onPreCreate(this);
            return prj;
        } catch (Exception e) {
            throw new Panic("A CWProject needs to provide an empty and public constructor", e);
        }
    }

    /**
     * Loads the data source of the given project.
     *
     * @return a ready to use project data source
     */
    public Result<DataSource, DSErr> loadProjectDataSource(String projectId) {
        return loadProjectDataSource(projectId, true);
    }

    /**
     * Loads the data source of the given project.
     *
     * @param openOrCreate passed on to the project lookup of the workspace
     */
    public Result<DataSource, DSErr> loadProjectDataSource(String projectId, boolean openOrCreate) {
        // Only the data source of the looked-up project is returned; the Project handle itself is
        // not destroyed here.
        Result<Project, DSErr> projectRes = mWorkspace.getProjects().get(projectId, openOrCreate);
        return projectRes.ifOk(prj -> Result.ok(prj.getData()));
    }

    public Result<? extends CWProject<?>, DSErr> load(String projectId) {
        // This handle is opened only to read the stored model kind. After a successful lookup it
        // is destroyed on every path.
        Result<Project, DSErr> projectRes = mWorkspace.getProjects().get(projectId);
        Result<String, DSErr> modelKindRes = projectRes.ifOk(prj -> {
            // The model kind is read in a transaction with the Best isolation level.
            Result<String, DSErr> modelRes = prj.getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction dataSourceTransaction) -> {
                return Scrapers.readProjectType(dataSourceTransaction);
            });
            return modelRes;
        });

        // When the lookup itself failed, modelKindRes already holds that lookup error, so it is
        // returned unchanged.
        if (projectRes.hasErr()) {
            return Result.castErr(modelKindRes);
        }

        if (modelKindRes.hasErr()) {
            projectRes.get().destroy();
            return Result.castErr(modelKindRes);
        }

        return modelKindRes.ifOk(modelKind -> {
            // The stored kind, for example "cwbook", must have been registered through
            // addProjectModelKinds; otherwise ResourceNotFound is returned.
            Class<? extends CWProject<?>> type = mModelTypes.get(modelKind);
            if (type == null) {
                projectRes.get().destroy();
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "modelKind " + modelKind + " is not supported"));
            }
            // The typed load opens its own handles, so the detection handle is destroyed only
            // after it returns.
            Result<? extends CWProject<?>, DSErr> projectEntryRes = load(type, projectId);
            projectRes.get().destroy();
            return projectEntryRes;
        });

    }


    /**
     * Loads a project of a specific model type with the given id. In contrast to load(String) this skips the
     * type detection.
     *
     * @param type      a new empty instance is created of this type, which is used as the model and which provides
     *                  the migrations of the project
     * @param projectId id to load
     * @return a project handle
     */
    public <Prj extends de.brilaro.cewe.project.CWProject> Result<Prj, DSErr> load(Class<Prj> type, String projectId) {
        // The same instance is initialised twice. It first sees the unmigrated project with flag
        // false, so it can supply its migrations, and then, in loadInternal, the migrated project
        // with flag true.
        final Prj prj = newInstance(type);
        final Result<Project, DSErr> projectRes = mWorkspace.getProjects().get(projectId);
        if (projectRes.isOk()) {

            prj.onCreate(projectRes.get(), createPool(projectRes.get()), false);
            prj.onPostCreate();
            // Opening the project again with the instance's migrations yields the migrated
            // project; the first handle is destroyed whether or not this succeeds.
            Result<Project, DSErr> migrationRes = mWorkspace.getProjects().get(projectId, prj.getMigrations());
            projectRes.get().destroy();
            return migrationRes.ifOk(migratedProject -> {
                return loadInternal(prj, migratedProject);
            });
        }
        return Result.castErr(projectRes);
    }

    private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Class<Prj> type, Project migratedProject) {
        // Unlike load, this variant starts from a new model instance instead of one that has
        // already been prepared.
        return loadInternal(newInstance(type), migratedProject);
    }

    private <Prj extends CWProject> Result<Prj, DSErr> loadInternal(Prj prj, Project migratedProject) {
        // The stored model version is read first; it must exactly equal the instance's
        // getModelVersion.
        Result<Long, DSErr> versionRes = migratedProject.getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction dataSourceTransaction) -> {
            return Scrapers.readProjectVersion(dataSourceTransaction);
        });

        if (versionRes.hasErr()) {
            migratedProject.destroy();
            return Result.castErr(versionRes);
        }


        // onCreate runs before the version check, so even a mismatching project briefly receives
        // the migrated handle and its pool before that handle is destroyed.
        prj.onCreate(migratedProject, createPool(migratedProject), true);

        // Example: a stored version 3 with model version 4 yields UnsupportedProtocolVersion with
        // "the highest available model is 4 but current is 3"; a stored 5 fails in the same way.
        if (versionRes.get() != prj.getModelVersion()) {
            migratedProject.destroy();
            return Result.err(new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "the highest available model is " + prj.getModelVersion() + " but current is " + versionRes.get()));
        }
        //important: call post create after we have the data source instance
        prj.onPostCreate();

        return Result.ok(prj);
    }

    public Result<None, DSErr> remove(String id) {
        return mWorkspace.getProjects().remove(id);
    }

    public Result<Boolean, DSErr> has(String projectId) {
        return mWorkspace.getProjects().has(projectId);
    }

    DataSourcePool createPool(Project prj) {
        // Each call builds a new merged pool from the global pool, the resource VFS pool and a
        // pool over the project's data and tmp store. setGlobalPool and setDataSourcePoolCache
        // therefore only affect pools created after they are called.
        DataSourcePool resVFSDS = mCWResources.getVFSPool();

        DataSourcePool prjPool = DataSourcePool.create(prj.getData(),
                prj.getTmp());
        DataSourcePool pool= DataSourcePool.merge(mGlobalPool, resVFSDS,prjPool);
        pool.setCache(mPoolCache);
        return pool;
    }


    public <E, Prj extends CWProject<E>> Task<Prj> asyncLoad(final Class<Prj> type, final String projectId) {
        // Runs the typed load on the limited background executor.
        return Task.create(mAsyncExecutor, () -> load(type, projectId));
    }

    public Task<? extends CWProject<?>> asyncLoad(final String id) {
        // Runs the detecting load on the limited background executor.
        return Task.create(mAsyncExecutor, () -> load(id));
    }

    public Result<None, DSErr> clear() {
        return mWorkspace.getProjects().clear();
    }

    /**
     * Imports a ready to use Project into this workspace.
     *
     * @param project the project to take over
     * @return the id based loaded project representation
     */
    public Result<? extends CWProject<?>, DSErr> importProject(Project project) {
        // A new workspace project is created from the given one. Its creation handle is destroyed
        // and the new project is reloaded by id, which applies type detection and migrations.
        Result<Project, DSErr> projectRes = mWorkspace.getProjects().create(project);
        if (projectRes.isOk()) {
            projectRes.get().destroy();
            return load(projectRes.get().getId());
        }
        return Result.castErr(projectRes);

    }

    public Result<None, DSErr> exportProject(String id, File output, final Progress<Float> progress, @Nullable Collection<String> onlyRelPaths) {
        // Maps a sub-step's 0..1 progress into the [start, end] slice of the caller's progress.
        // With interval(0.2, 1), a reported 0.5 becomes 0.2 + 0.5 * 0.8 = 0.6.
        class PGDispatcher implements Progress<Float> {
            private float start = 0f;
            private float end = 1f;

            @Override
            public void publishProgress(Float aFloat) {
                progress.publishProgress(start + aFloat * (end - start));
            }

            @Override
            public boolean isInterrupted() {
                return progress.isInterrupted();
            }

            /**
             * Changes and returns the same dispatcher, so all later publishes use the newest
             * interval.
             */
            public PGDispatcher interval(float start, float end) {
                this.start = start;
                this.end = end;
                return this;
            }
        };
        PGDispatcher PG = new PGDispatcher();

        Options options = Options.OptionsBuilder.createDefaultV1().create();
        // Staging happens in a folder with a random UUID name in the output file's parent
        // directory.
        File outputFolder = new File(output.getParentFile(), UUID.randomUUID().toString());
        try {
            // Opens the workspace copy of the project at wiz/<id>; the outer finally closes it.
            Wiz fwiz = Wiz.createOrOpen(options, new File(mRoot, "wiz/" + id));
            try {
                // Reports 0.5 within [0, 0.2], which is 0.1 overall.
                PG.interval(0f, 0.2f).publishProgress(0.5f);
                Files.mkdirs(outputFolder);
                // The packed intermediate archive sits next to the staging folder under the name
                // pack.awiz.<uuid>.
                File tmp = new File(outputFolder.getParentFile(), "pack.awiz." + outputFolder.getName());
                // Packing into an archive and converting it back into the staging folder produces
                // a separate wiz copy, and the export below writes into that copy.
                Archive.asArchive(fwiz, tmp);
                Archive.asWiz(options, tmp, outputFolder, Archive.ConvertOption.MoveOrCopy);
                // 0.2 overall once the copy exists.
                PG.publishProgress(1f);
                //detached import to check the document
                Result<Project, DSErr> src = openProjectFromDetachedFolder(outputFolder.getName(), outputFolder);
                if (src.hasErr()) {
                    return Result.castErr(src);
                }
                try {
                    // The detached data source is cast to WIZDataSource so its wiz tags can be
                    // read and later removed.
                    WIZDataSource prjDS = (WIZDataSource) src.get().getData();
                    //collect the wiz tags, they are removed after a successful export
                    List<String> tags = prjDS.getWiz().getTags();

                    // A separate typed handle of the workspace project performs the export; it
                    // writes the document into the detached copy and reports progress in the [0.2,
                    // 1] slice.
                    Result<? extends CWProject<?>, DSErr> dstres = load(id);
                    if (dstres.hasErr()) {
                        return Result.castErr(dstres);
                    }
                    if (dstres.isOk()) {
                        Result<None, DSErr> innerProgress = dstres.get().exportProjectDocument(src.get(), PG.interval(0.2f, 1f), onlyRelPaths);
                        dstres.get().destroy();
                        if (innerProgress == null) {
                            throw new Panic(dstres.get() + ".exportProjectDocument has violated it's contract and returned 'null'");
                        }
                        if (innerProgress.hasErr()) {
                            return Result.castErr(innerProgress);
                        }

                        for (String tag : tags) {
                            prjDS.getWiz().removeTag(tag);
                        }
                    }

                } finally {
                    src.get().destroy();
                }
                // The staging folder is archived in place and moved onto output, replacing an
                // existing file, and then the folder is deleted.
                Files.move(Archive.asArchiveInPlace(options, outputFolder), output, Files.MoveOption.MoveOrReplace);

                Files.delete(outputFolder);
            } finally {
                fwiz.close();
            }

        } catch (IOException e1) {
            // On IOException the staging folder is deleted; an access-denied failure during that
            // delete is attached as suppressed to the returned error.
            DSErr err = DSErr.auto(e1);
            try {
                Files.delete(outputFolder);
            } catch (Files.AccessDeniedException e) {
                err.addSuppressed(e);
            }
            return Result.err(err);
        }

        return Result.none();
    }

    public Result<None, DSErr> exportRCWX(String id, File output) {

        // Id prefix for the source data source; combined with the random folder name, it gives
        // each export its own id.
        String tmp_src_prefix = "dataorig";


        // Only these folders and files are copied into the reduced export; any that the project
        // lacks are skipped.
        final String[] prjDirectories = new String[]{"meta", "previews"};
        final String[] prjFiles = new String[]{
                "project.ppm",
                "prints.xml",

        };

        Options options = Options.OptionsBuilder.createDefaultV1().create();

        File outputFolder = new File(output.getParentFile(), UUID.randomUUID().toString());
        try {
            File srcRootFolder = new File(mRoot, "wiz/" + id);

            Files.mkdirs(outputFolder);
            // Both data sources use the "master" branch. The source opens the workspace project
            // folder, and the target is created in the staging folder.
            Result<WIZDataSource, DSErr> prjDSRes = WIZDataSource.createOrOpen(tmp_src_prefix + outputFolder.getName(), Options.OptionsBuilder.createDefaultV1().create(), srcRootFolder, "master");
            Result<WIZDataSource, DSErr> prjDS2Res = WIZDataSource.createOrOpen(DS_ID_PRJ_DATA_NAME + outputFolder.getName(), Options.OptionsBuilder.createDefaultV1().create(), outputFolder, "master");
            for (String relDirPath : prjDirectories) {

                Result<Boolean, DSErr> existRes = DS.exists(prjDSRes.get(), Path.create(relDirPath));
                // An exists check that itself fails is treated like a missing entry and skipped.
                if (existRes.isOk() && existRes.get()) {
                    // Directories are copied recursively without a progress callback; a copy error
                    // deletes the staging folder and returns that error.
                    Result<Long, DSErr> cpRes = DS.copyDirectory(prjDSRes.get(), Path.create(relDirPath),
                            prjDS2Res.get(), Path.create(relDirPath), null);
                    if (cpRes.hasErr()) {
                        Files.delete(outputFolder);
                        return Result.castErr(cpRes);
                    }
                }
            }
            for (String relPrjFilePath : prjFiles) {

                Result<Boolean, DSErr> existRes = DS.exists(prjDSRes.get(), Path.create(relPrjFilePath));
                if (existRes.isOk() && existRes.get()) {
                    // Files are copied as single blobs, with the same cleanup on error.
                    Result<Long, DSErr> cpRes = DS.copyBlob(prjDSRes.get(), Path.create(relPrjFilePath),
                            prjDS2Res.get(), Path.create(relPrjFilePath));
                    if (cpRes.hasErr()) {
                        Files.delete(outputFolder);
                        return Result.castErr(cpRes);
                    }
                }
            }

            // As in exportProject, the staging folder is archived in place, moved over output and
            // then deleted.
            Files.move(Archive.asArchiveInPlace(options, outputFolder), output, Files.MoveOption.MoveOrReplace);

            Files.delete(outputFolder);

        } catch (IOException e1) {
            // An IOException deletes the staging folder and keeps a failed delete as a suppressed
            // exception.
            DSErr err = DSErr.auto(e1);
            try {
                Files.delete(outputFolder);
            } catch (Files.AccessDeniedException e) {
                err.addSuppressed(e);
            }
            return Result.err(err);
        }

        return Result.none();
    }


    /**
     * @deprecated use {@link #exportProject} instead.
     */
    @Deprecated
    private Result<None, DSErr> exportProjectInZip(String id, File output, final Progress<Float> progress, @Nullable Collection<String> onlyRelPaths) {
        //do not use a /tmp folder for this always prepared workspace internal folder

        class PGDispatcher implements Progress<Float> {
            /**
             * Splits progress into three equal phases: raw copy, document export and zip write.
             * Phase n (cur = n) at fraction f reports (f + n) / 3, so the second phase at 0.5
             * gives 0.5.
             */
            private float max = 3f;
            private float cur = 0;

            @Override
            public void publishProgress(Float aFloat) {
                progress.publishProgress((aFloat + cur) / max);
            }

            @Override
            public boolean isInterrupted() {
                return progress.isInterrupted();
            }

            /**
             * Advances to the next phase and reports its start.
             */
            void next() {
                cur += 1f;
                publishProgress(0f);
            }
        }
        PGDispatcher PG = new PGDispatcher();

        return load(id).ifOk(src -> {
            return mWorkspace.getProjects().getStats(id).ifOk(stats -> {
                //temporary folder used for raw copy
                File srcRawFolder = new File(mTmp, UUID.randomUUID().toString());
                try {
                    // Raw sub data sources over the project's stored folder and over the temporary
                    // copy.
                    DataSource rawSrc = VFS.subDataSource("rawSrc_" + id, stats.getFolder()).assertOk().get();
                    DataSource rawDst = VFS.subDataSource("rawDst_" + id, srcRawFolder).assertOk().get();
                    // The whole project folder is copied byte for byte before anything is
                    // modified.
                    Result<Long, DSErr> cpRes = DS.copyDirectory(rawSrc, Path.getRoot(), rawDst, Path.getRoot(), PG);
                    PG.next();
                    if (cpRes.hasErr()) {
                        return Result.castErr(cpRes);
                    }


                    // The raw copy is opened detached, so no migrations run on it.
                    Result<Project, DSErr> src2 = openProjectFromDetachedFolder(srcRawFolder.getName(), srcRawFolder);
                    if (src2.hasErr()) {
                        return Result.castErr(src2);
                    }
                    try {
                        WIZDataSource prjDS = (WIZDataSource) src2.get().getData();
                        //collect the wiz tags, they are removed after a successful export
                        List<String> tags = prjDS.getWiz().getTags();


                        // The loaded source writes its document into the raw copy and shares the
                        // phase dispatcher for progress.
                        Result<None, DSErr> innerProgress = src.exportProjectDocument(src2.get(), PG, onlyRelPaths);
                        if (innerProgress == null) {
                            throw new Panic(src + ".exportProjectDocument has violated it's contract and returned 'null'");
                        }
                        PG.next();
                        if (innerProgress.hasErr()) {
                            return Result.castErr(innerProgress);
                        }


                        for (String tag : tags) {
                            prjDS.getWiz().removeTag(tag);
                        }


                    } finally {
                        src2.get().destroy();
                    }

                    // The modified raw copy is then written into a zip64 data source at output.
                    DataSourceZip64 dst = new DataSourceZip64(output);
                    Result<Long, DSErr> cpRes2 = DS.copyDirectory(rawDst, Path.getRoot(), dst, Path.getRoot(), PG);

                    PG.next();
                    if (cpRes2.hasErr()) {
                        return Result.castErr(cpRes2);
                    }

                    return Result.none();
                } catch (IOException | ZipException e1) {

                    return Result.err(DSErr.auto(e1));
                } finally {
                    // The loaded source is destroyed and the temporary folder is removed on every
                    // path.
                    src.destroy();
                    try {
                        Files.delete(srcRawFolder);
                    } catch (Files.AccessDeniedException e) {
                        return Result.err(DSErr.auto(e));
                    }
                }

            });
        });

    }


    /**
     * Opens a project store from a detached external folder. In contrast to the workspace internal projects, no
     * migrations are applied.
     */
    private Result<Project, DSErr> openProjectFromDetachedFolder(String prjId, File prjOAWizFolder) {
        // A subset of the default VFS, rooted at the workspace tmp folder and named "tmp" plus the
        // project id, serves as the project's temporary store; its Result is asserted with
        // assertOk.
        final DataSource vfspool = VFS.getDefault().execute(DataSource.IsolationLevel.None, dsTrans -> {
            return dsTrans.getAbstraction(DSPathSubSet.class).ifOk(dsPathSubSet -> {
                return dsPathSubSet.subset("tmp" + prjId, Path.fromFile(mTmp));
            });
        }).assertOk().get();

        // The wiz at the folder is opened or created on branch "master" with the id "data" plus
        // the project id, and wrapped in a Project with that id.
        final Result<WIZDataSource, DSErr> wizRes = WIZDataSource.createOrOpen(DS_ID_PRJ_DATA_NAME + prjId,
                Options.OptionsBuilder.createDefaultV1().create(),
                prjOAWizFolder, "master");
        if (wizRes.isOk()) {
            return Result.ok(Project.create(prjId, wizRes.get(), vfspool));
        } else {
            return Result.castErr(wizRes);
        }
    }

    public Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, LegacyWorkspace legacyWorkspace, File path) {
        // The single path is wrapped in a list for the chosen legacy format, which scans it,
        // checks free space and imports; the new project ids are returned.
        ArrayList<File> pathList = new ArrayList<>();
        pathList.add(path);
        return legacyWorkspace.importWorkspace(progress, this, pathList);
    }

    public boolean doesWorkspaceNeedImport(LegacyWorkspace legacyWorkspace, File path) {
        // The single path is wrapped in a list and the chosen legacy format decides whether it
        // still needs importing.
        ArrayList<File> pathList = new ArrayList<>();
        pathList.add(path);
        return legacyWorkspace.doesWorkspaceNeedImport(pathList);
    }

    public void clearIndexCache() {
        // Only the in-memory cache level of the indices is cleared.
        mWorkspace.getIndices().clear(Workspace.CacheLevel.MEMORY);
    }

    public List<File> getImportableArchives() {
        // Lists the regular files directly inside the import folder. Subfolders are ignored, and
        // an unlistable folder yields an empty list.
        File[] files = mImport.listFiles();
        ArrayList<File> archives = new ArrayList<>();
        if (files == null) {
            return archives;
        }
        for (File file : files) {
            if (file.isFile()) {
                archives.add(file);
            }
        }
        return archives;
    }

    public List<String> importArchive(File archive) {
        // Fallback scanners for legacy archives, tried in this order: MPS_2014 first, then MPS_2x.
        List<CWWorkspaceMigration> migrations = new ArrayList<>();
        migrations.add(new MPS_2014());
        migrations.add(new MPS_2x());
        // A cwx2 archive is unzipped into a random tmp folder, and that folder is moved into wiz/
        // so its UUID name becomes the project id.
        if (MPS_2016.isCWX2(archive)) {
            File tmpFolder = new File(mTmp, UUID.randomUUID().toString());
            try {
                Files.mkdirs(tmpFolder);
                List<String> importedIds = new ArrayList<>();
                // If unzipping fails, the returned list is empty.
                if (MPS_2016.unzip(archive, tmpFolder).isOk()) {
                    Files.move(tmpFolder, new File(mRoot, "wiz/" + tmpFolder.getName()), Files.MoveOption.MoveOrDiscard);
                    // The first load migrates the project to the current model. The two rewrite
                    // migrations are then applied to its project, and a second load produces the
                    // handle whose id is reported.
                    Result<? extends CWProject<?>, DSErr> prjRes = load(tmpFolder.getName());
                    Result<? extends CWProject<?>, DSErr> migratedRes = prjRes.ifOk(prj -> {
                        prj.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(prjRes.get()));
                        prj.getProject().run(new Migrate_RewriteUrisInVideoProperties(prjRes.get()));
                        return load(prj.getId());
                    });
                    if (migratedRes.isOk()) {
                        importedIds.add(migratedRes.get().getId());
                        migratedRes.get().destroy();
                    }
                    if (prjRes.isOk()) {
                        // The first handle is destroyed only after the second load has completed.
                        prjRes.get().destroy();
                    }
                }
                return importedIds;
            } catch (IOException e) {
                // Any IOException ends the import with a warning and an empty list.
                LoggerFactory.getLogger(getClass()).warn("failed to import project: ", e);
                return new ArrayList<>();
            }
        }
        // An awiz archive follows the same path, except that Archive.asWiz converts it into the
        // tmp folder.
        if (MPS_2016.isAWIZ(archive)) {
            File tmpFolder = new File(mTmp, UUID.randomUUID().toString());
            try {
                Files.mkdirs(tmpFolder);
                List<String> importedIds = new ArrayList<>();
                Archive.asWiz(Options.OptionsBuilder.createDefaultV1().create(), archive, tmpFolder,
                        Archive.ConvertOption.MoveOrCopy);
                Files.move(tmpFolder, new File(mRoot, "wiz/" + tmpFolder.getName()), Files.MoveOption.MoveOrDiscard);
                Result<? extends CWProject<?>, DSErr> prjRes = load(tmpFolder.getName());
                Result<? extends CWProject<?>, DSErr> migratedRes = prjRes.ifOk(prj -> {
                    prj.getProject().run(new Migrate_RewriteVirtualFileSystemToDataSource(prjRes.get()));
                    prj.getProject().run(new Migrate_RewriteUrisInVideoProperties(prjRes.get()));
                    return load(prj.getId());
                });
                if (migratedRes.isOk()) {
                    importedIds.add(migratedRes.get().getId());
                    migratedRes.get().destroy();
                }
                if (prjRes.isOk()) {
                    prjRes.get().destroy();
                }
                return importedIds;
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to import project: ", e);
                return new ArrayList<>();
            }
        }
        List<String> importedIds = new ArrayList<>();
        //the first migration which finds any project wins
        for (CWWorkspaceMigration migration : migrations) {
            // importDetachedProjects does nothing for an empty scan, so the next migration is
            // tried at no cost; the first non-empty scan returns its ids.
            List<CWDetachedProject> detachedProjects = migration.scanArchive(archive);
            importedIds.addAll(importDetachedProjects(null, detachedProjects));
            if (detachedProjects.size() > 0) {
                return importedIds;
            }
        }
        return importedIds;
    }

    private List<String> importDetachedProjects(@Nullable Progress<Float> progress, List<CWDetachedProject> detachedProjects) {
        List<String> importedIds = new ArrayList<>();
        RefInt doneCount = new RefInt();
        // An empty list leaves the trade-off unchanged and returns an empty list.
        if (detachedProjects.size() >= 1) {
            try {
                // The workspace runs with MoreSpeed for the whole batch and is reset with null in
                // the finally block.
                mWorkspace.getProjects().setTradeOff(Workspace.TradeOff.MoreSpeed);
                long start = System.currentTimeMillis();
                List<Future<String>> futures = new ArrayList<>();
                // The pool has twice as many threads as there are available processors, named
                // WorkspaceImport_0, WorkspaceImport_1 and so on.
                ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2,
                        new ThreadFactory() {
                            private int c = 0;

                            @Override
                            public Thread newThread(Runnable runnable) {
                                Thread thread = new Thread(runnable);
                                thread.setName("WorkspaceImport_" + c);
                                c++;
                                return thread;
                            }
                        });
                try {
                    for (CWDetachedProject detachedProject : detachedProjects) {
                        futures.add(executor.submit(() -> {
                            long importStart = System.currentTimeMillis();
                            String importedId = performImport(detachedProject);
                            LoggerFactory.getLogger(getClass()).info("needed {}ms to import {}", System.currentTimeMillis() - importStart, detachedProject);
                            // The futures list also serves as the lock that serializes doneCount
                            // and the progress updates. Progress is (done - 1) / total, so with 4
                            // projects the finishes report 0, 0.25, 0.5 and 0.75.
                            synchronized (futures) {
                                doneCount.inc();
                                if (progress != null) {
                                    progress.publishProgress((float) (doneCount.get() - 1) / detachedProjects.size());
                                }
                                return importedId;
                            }
                        }));
                    }
                } finally {
                    // shutdown lets the queued imports finish while accepting no new work.
                    executor.shutdown();
                }
                // Ids are collected in submission order. A project that performImport skipped
                // contributes null, and any task exception becomes a Panic.
                for (Future<String> future : futures) {
                    try {
                        importedIds.add(future.get());
                    } catch (Exception e) {
                        throw new Panic(e);
                    }
                }
                LoggerFactory.getLogger(getClass()).info("needed {}ms to import all projects", System.currentTimeMillis() - start);
            } finally {
                mWorkspace.getProjects().setTradeOff(null);
            }
        }
        return importedIds;
    }

    @Nullable
    private String performImport(CWDetachedProject detachedProject) {
        List<String> revisions = detachedProject.getRevisions();
        // Without revisions nothing is created and null is returned.
        if (revisions.size() == 0) {
            return null;
        }
        //only the newest revisions are migrated
        while (revisions.size() > mMaxRevisionsToMigrate) {
            // Removing from the front drops the oldest: with 8 revisions and a limit of 5, the
            // first 3 are dropped.
            String skipped = revisions.remove(0);
            LoggerFactory.getLogger(getClass()).info("skipping revision {}", skipped);
        }
        // The newest kept revision decides the model kind and the display name of the new project.
        Optional<CWDetachedProjectRevision> latestRevision = detachedProject.getRevision(revisions.get(revisions.size() - 1));
        if (!latestRevision.isPresent()) {
            LoggerFactory.getLogger(getClass()).warn("latest revision failed, ignoring entire project: {}", detachedProject);
            return null;
        }
        PhotoworldProjectType modelKind = latestRevision.get().getProjectModelKind();
        // A revision whose kind cannot be detected yields null.
        if (modelKind == null) {
            return null;
        }
        Class<? extends CWProject<?>> type = mModelTypes.get(modelKind.getId());
        // Kinds that have no class registered through addProjectModelKinds are skipped with a
        // warning.
        if (type == null) {
            LoggerFactory.getLogger(getClass()).warn("cannot import {} because no class is configured. Please use addProjectModelKinds()", modelKind.getId());
            return null;
        }
        // The project is created with Normal status; create records the model's version, which
        // each revision step below overwrites with the revision's version.
        Result<? extends CWProject<?>, DSErr> prjRes = create(type, latestRevision.get().getDisplayName(), DTProjectStatus.ProjectStatus.Normal);
        try {
            if (prjRes.hasErr()) {
                LoggerFactory.getLogger(getClass()).warn("failed to allocate new empty project: {}", prjRes.getErr());
                // A failed allocation is raised as an OutOfMemoryError; inside the pool it
                // surfaces from future.get and becomes a Panic.
                throw new OutOfMemoryError("cannot create a new and empty project");
            }
            // step and importedCount advance only for inserted revisions; a revision that is no
            // longer available is skipped without advancing them.
            int step = 0;
            int importedCount = 0;
            for (String revisionId : revisions) {
                Optional<CWDetachedProjectRevision> revisionOpt = detachedProject.getRevision(revisionId);
                if (!revisionOpt.isPresent()) {
                    LoggerFactory.getLogger(getClass()).warn("revision not available {}", revisionId);
                    continue;
                }
                CWDetachedProjectRevision revision = revisionOpt.get();
                final int stepNo = step;
                Result<None, DSErr> insertRes = prjRes.get().getProject().run(new ProjectProcessor<None>() {
                    @Override
                    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
                        // Each revision is written in its own processor run. When the data source
                        // offers DSTransactionTime, the transaction time is set to the revision's
                        // last modification.
                        transaction.getAbstraction(DSTransactionTime.class).ifOk(time -> time.setTime(revision.getLastModified()));
                        // The results of the metadata writes are not checked; only revision.insert
                        // decides success, and any exception from it becomes a DSErr.
                        Scrapers.writeProjectLastMod(transaction, revision.getLastModified());
                        Scrapers.writeProjectVersion(transaction, revision.getVersion());
                        CWProjectIndex.writeProjectArticles(transaction, new DTArticles(revision.getArticles()));
                        try {
                            revision.insert(transaction);
                            return Result.none();
                        } catch (Exception e) {
                            LoggerFactory.getLogger(getClass()).warn("revision insert failed " + revisionId + ": ", e);
                            return Result.err(DSErr.auto(e));
                        }
                    }

                    @Override
                    public JSONObject describe() {
                        JSONObject description = new JSONObject();
                        description.put("action", "archiveImport");
                        if (detachedProject.getLocalFile().isPresent()) {
                            description.put("source", detachedProject.getLocalFile().get().getAbsolutePath());
                        }
                        description.put("type", revision.getClass().getName());
                        description.put("version", revision.getVersion());
                        // The label is the zero-based step over the count of kept revisions, for
                        // example "0/5" for the first.
                        description.put("step", stepNo + "/" + revisions.size());
                        return description;
                    }
                }, true);
                // A single failed revision removes the whole new project and returns null.
                if (insertRes.hasErr()) {
                    LoggerFactory.getLogger(getClass()).warn("failed to import at step {} due to: {}", step + "/" + revisions.size(), insertRes.getErr());
                    remove(prjRes.get().getId()).logErr();
                    LoggerFactory.getLogger(getClass()).warn("deleting partially imported project: {}", prjRes.get().getId());
                    remove(prjRes.get().getId()).logErr();
                    return null;
                }
                importedCount++;
                LoggerFactory.getLogger(getClass()).warn("project revision import success {}", revision);
                step++;
            }
            // If no revision could be inserted, the empty project is removed and null is returned.
            if (importedCount == 0) {
                LoggerFactory.getLogger(getClass()).warn("failed to migrate any data {}", detachedProject);
                LoggerFactory.getLogger(getClass()).warn("deleting unused new project {}", prjRes.get().getId());
                remove(prjRes.get().getId()).logErr();
                return null;
            }
            LoggerFactory.getLogger(getClass()).warn("project import complete {}", detachedProject);
            //move the migrated legacy folder out of the way
            if (detachedProject.getLocalFile().isPresent() && detachedProject.getLocalFile().get().isDirectory()) {
                File legacyFolder = detachedProject.getLocalFile().get();
                File movedFolder = new File(mLegacy, legacyFolder.getName());
                // Picks a free name in the legacy folder: "album", then "album_0", "album_1" and
                // so on.
                for (int n = 0; movedFolder.exists(); n++) {
                    movedFolder = new File(mLegacy, legacyFolder.getName() + "_" + n);
                }
                // A failed rename is only logged; the import still counts as successful.
                if (!legacyFolder.renameTo(movedFolder)) {
                    LoggerFactory.getLogger(getClass()).warn("failed to move project {} -> {}", legacyFolder, movedFolder);
                } else {
                    LoggerFactory.getLogger(getClass()).warn("moved migrated project: {} -> {}", legacyFolder, movedFolder);
                }
            }
            return prjRes.get().getId();
        } finally {
            // The handle from create is destroyed on every path, including thrown errors.
            if (prjRes.isOk()) {
                prjRes.get().destroy();
            }
        }
    }

    /**
     * Checked exception whose message is the project id that was rejected.
     */
    public static class InvalidProjectId extends IOException {
        public InvalidProjectId(String id) {
            super(id);
        }
    }


    /**
     * An abstraction layer to handle different legacy workspaces. Create your own Legacy loaders or migrations by
     * providing them as new class which implement this interface.
     */
    public interface CWWorkspaceMigration {

        /**
         * Checks if this migration can be applied at the given paths
         */
        boolean isWorkspaceImportNeeded(List<File> pathList);


        /**
         * Turns the given archive in to the common {@link CWDetachedProject} class, which helps to decouple
         * and identify projects, also for sorting.
         */
        List<CWDetachedProject> scanArchive(File archive);

        /**
         * Scans workspace folders instead of a single archive; LegacyWorkspace passes the result
         * to its free-space check and then to the parallel import.
         */
        List<CWDetachedProject> scanPaths(List<File> sourcePathList);

    }

    /**
     * Dimension in Bytes
     */
    interface CWWorkspaceMigrationContext {
        /**
         * Takes an operation on a transaction together with its dimension in bytes; the operation
         * may throw IOException.
         */
        Result<None, DSErr> add(long dimension, ExceptionalFunction<DataSourceTransaction, Result<None, DSErr>, IOException> op);

        File getSource();
    }

    /**
     * Checked exception that CWDetachedProjectRevision.insert may throw. performImport turns any
     * exception from insert into a DSErr and removes the partially imported project.
     */
    public static final class MigrationException extends Exception {
        public MigrationException() {
        }

        public MigrationException(Throwable cause) {
            super(cause);
        }

        public MigrationException(String message) {
            super(message);
        }

        public MigrationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Each constant builds a new migration of its format on every call and scans the given paths.
     * The projects found are imported only after the free-space check.
     */
    public enum LegacyWorkspace {
        MPS_2x {
            @Override
            Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace dstWorkspace, List<File> sourcePathList) {
                return checkFreeSpaceAndImport(progress, dstWorkspace, sourcePathList, new MPS_2x().scanPaths(sourcePathList));
            }

            @Override
            public boolean doesWorkspaceNeedImport(List<File> sourcePathList) {
                return new MPS_2x().isWorkspaceImportNeeded(sourcePathList);
            }

        },
        MPS_2014 {
            @Override
            Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace dstWorkspace, List<File> sourcePathList) {
                return checkFreeSpaceAndImport(progress, dstWorkspace, sourcePathList, new MPS_2014().scanPaths(sourcePathList));
            }

            @Override
            boolean doesWorkspaceNeedImport(List<File> sourcePathList) {
                return new MPS_2014().isWorkspaceImportNeeded(sourcePathList);
            }
        },
        MPS_2016 {
            @Override
            Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace dstWorkspace, List<File> sourcePathList) {
                return checkFreeSpaceAndImport(progress, dstWorkspace, sourcePathList, new MPS_2016().scanPaths(sourcePathList));
            }

            @Override
            boolean doesWorkspaceNeedImport(List<File> sourcePathList) {
                return new MPS_2016().isWorkspaceImportNeeded(sourcePathList);
            }
        };

        private static Result<List<String>, DSErr> checkFreeSpaceAndImport(Progress<Float> progress,
                                                                           CWWorkspace cwWorkspace,
                                                                           List<File> pathList,
                                                                           List<CWDetachedProject> cwDetachedProjects) {

            // Projects without an estimate add nothing to the sum.
            long bytesRequired = 0;
            for (CWDetachedProject project : cwDetachedProjects) {
                Optional<Long> estimatedSize = project.estimateBytes();
                if (estimatedSize.isPresent()) {
                    bytesRequired += estimatedSize.get();
                }
            }

            /*
             * Besides the estimated project sizes, we require 100MB free space
             */


            long requiredSpace = (bytesRequired)
                    + (100l * 1024l * 1024l);

            //free space is measured at the workspace root
            long availableDst = cwWorkspace.mRoot.getFreeSpace();


            // Example: estimates of 300 MiB and one unknown need 300 + 100 = 400 MiB; with 350 MiB
            // free the result is NoSpaceLeft "needed: 400.0, free: 350.0". File.getFreeSpace
            // returns 0 when the root does not name a partition, which also fails this check.
            if (requiredSpace > availableDst) {
                return Result.err(new DSErr(DSErr.DSErrType.NoSpaceLeft, "needed: " + toMegabyte(requiredSpace) + ", free: " + toMegabyte(availableDst)));
            }

            // With enough space, the projects are imported in parallel, reporting to the caller's
            // progress.
            return Result.ok(cwWorkspace.importDetachedProjects(progress, cwDetachedProjects));
        }

        private static float toMegabyte(long l) {
            // Converts bytes to mebibytes; 157286400 bytes gives 150.0.
            if (l == 0) {
                return 0.0f;
            }
            return l / 1024.0f / 1024.0f;
        }

        abstract Result<List<String>, DSErr> importWorkspace(Progress<Float> progress, CWWorkspace cwWorkspace, List<File> pathList);

        abstract boolean doesWorkspaceNeedImport(List<File> pathList);
    }

    /**
     * The ids are the model kinds stored in projects. addProjectModelKinds requires every
     * registered kind to be one of them, and performImport maps a detected type back to a class
     * through getId.
     */
    public enum PhotoworldProjectType {
        PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
        PHOTODESK_OMS("PHOTO_DESK_OMS"),
        CALENDAR("cwcalendar"),
        POSTCARD("cwpostcard"),
        PHOTOBOOK("cwbook"),
        PUREBOOK("cwpurebook"),
        MOBILECASE("cwmobilecase"),
        POSTER("cwposter"),
        PRINTCREATIVE("cwprintcreative"),
        PHOTOSCREEN("cwphotoscreen"),
        GREETING_CARD("cwcard"),
        ADVENT_CALENDAR("cwadventcalendar"),
        WALLDECO("cwwalldeco");

        private final String id;

        PhotoworldProjectType(String modelKind) {
            this.id = modelKind;
        }

        public String getId() {
            return id;
        }

        /**
         * Linear search for an exact, case-sensitive id match; an unknown id gives null.
         */
        public static PhotoworldProjectType fromId(String id) {
            for (PhotoworldProjectType type : values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * A legacy project found by a migration scan, which performImport turns into a workspace
     * project revision by revision.
     */
    public interface CWDetachedProject {
        /**
         * Return a list of strings, which represent the revisions as exists in the local file system.
         * What this really means depends on the kind of project (legacy) and how it handles revisions.
         *
         * @return a list sorted ascending (oldest first, newest last).
         */
        List<String> getRevisions();

        /**
         * The revision instances must guarantee to have the same equals/hashcode if the are the same revision, which
         * allows proper ordering of them.
         */
        Optional<CWDetachedProjectRevision> getRevision(String revisionName);

        /**
         * Return the optional (if not a database) absolute file path of this project.
         */
        Optional<File> getLocalFile();


        /**
         * An absent estimate counts as zero bytes in the free-space check.
         */
        Optional<Long> estimateBytes();

    }

    /**
     * One legacy revision. In a single transaction, performImport writes its time, version and
     * articles and then calls insert.
     */
    public interface CWDetachedProjectRevision {


        /**
         * Return the last known canonical version.
         */
        long getVersion();


        /**
         * Return the last modification time from the perspective of the latest revision.
         */
        long getLastModified();


        /**
         * Typically this is set once when the project is first created.
         */
        String getDisplayName();


        /**
         * Return any project related status articles like being part of a pricing campaign
         */
        DTArticles.CWArticles getArticles();

        /**
         * return null if it cannot be detected
         */
        PhotoworldProjectType getProjectModelKind();


        /**
         * Directly writes the required information into the given DataSource. This can use streaming, but must not
         * modify the underlying source.
         *
         * @param transaction the transaction to write into
         */
        void insert(DataSourceTransaction transaction) throws Exception, MigrationException;

    }


}
