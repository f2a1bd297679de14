/*
 * Keeps a workspace on disk where each project is a folder under a projects directory, beside tmp
 * and index directories that the constructor creates. Projects opened through get are cached as
 * weak references, so repeated opens share one live instance while it can still be retained.
 * Opening a project registers a commit hook that rebuilds every cached index for it. Removal first
 * creates a sibling ".rm" marker folder and then deletes the files, so a half-deleted project
 * counts as absent and its cleanup is finished on a later get. Index datasources are cached by
 * definition id, and project removal, clear and leaving the MoreSpeed trade-off push the affected
 * folders to quickRefreshIndex through the QuickRefreshCallback.
 */
package de.brilaro.projectmanager;

import com.brilaro.bvn.datasource.BVNDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSTransactionCommitHook;

/**
 * The layout of the files on disk.
 * <pre>
 * base
 * +---bvn
 * |   +-{uuid}
 * |   +-{uuid}.rm
 * +-tmp
 * +-index
 * </pre>
 */
class ImplBVNWorkspace implements Workspace {

    /**
     * Id of the per-project temporary datasource, a path subset rooted at the project's "prjTmp"
     * folder.
     */
    private static final String DS_ID_PRJ_TMP_NAME = "tmp";
    /**
     * Id passed to BVNDataSource.createOrOpen for the project's main storage inside its folder.
     */
    private static final String DS_ID_PRJ_DATA_NAME = "data";
    /**
     * The callback looks up the indices only when refresh runs, so it works even though mIndicies
     * is initialised after this field; the constructor never triggers a refresh.
     */
    private final ImplProjects mProjects = new ImplProjects(new QuickRefreshCallback() {
        @Override
        public void refresh(List<File> folders) {
            getIndices().quickRefreshIndex(folders);
        }
    });
    private final ImplIndicies mIndicies = new ImplIndicies();
    private final File mDirBase;
    private final File mDirProjects;
    private final File mDirTmp;
    private final File mDirIndex;
    /**
     * A folder named id + ".rm" next to a project folder marks the project as pending removal, and
     * has, get and getProjectsFolders then treat it as gone.
     */
    private static final String SUFFIX_REMOVED = ".rm";


    /**
     * Uses "bvn" as the projects folder name, matching the layout in the class comment.
     */
    ImplBVNWorkspace(File folder) throws IOException {
        this(folder, "bvn");
    }

    /**
     * @param projectsDirName the name of the projects folder in place of "bvn" (the app's
     *                        workspace keeps its projects in "wiz")
     */
    ImplBVNWorkspace(File folder, String projectsDirName) throws IOException {
        mDirBase = folder;
        mDirProjects = new File(mDirBase, projectsDirName);
        mDirTmp = new File(mDirBase, "tmp");
        mDirIndex = new File(mDirBase, "index");
        // Any of the three directories that cannot be created or reached makes construction fail
        // with an IOException.
        ensureDir(mDirProjects);
        ensureDir(mDirTmp);
        ensureDir(mDirIndex);
    }

    private void ensureDir(File file) throws IOException {
        // mkdirs returns false when the directory already exists, so isDirectory separates
        // "already there" from a real failure; an ordinary file with that name still fails.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("unable to access directory " + file);
        }
    }

    File getDirIndex() {
        return mDirIndex;
    }

    File getDirProjects() {
        return mDirProjects;
    }

    @Override
    public ImplProjects getProjects() {
        return mProjects;
    }

    @Override
    public ImplIndicies getIndices() {
        return mIndicies;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; a path that does not
     * exist is a no-op, since delete returns false and exists is then false too.
     */
    static void delete(File in) throws IOException {
        if (in.isDirectory()) {
            File[] files = in.listFiles();
            if (files == null) {
                throw new IOException("permission denied to list children of " + in);
            }
            for (File f : files) {
                delete(f);
            }
        }
        // A false delete only counts as an error while the file is still there, which tolerates
        // another thread or process deleting it first.
        if (!in.delete()) {
            if (in.exists()) {
                throw new FileNotFoundException("permission or ebusy problem: cannot delete: " + in);
            }
        }
    }

    /**
     * Receives the project folders whose index entries must be refreshed.
     */
    public interface QuickRefreshCallback {
        void refresh(List<File> folder);
    }

    class ImplProjects implements Workspace.Projects {
        /**
         * Weak references keep the cache from holding projects alive; get skips cleared or
         * destroyed entries without pruning them, and only remove and clear drop entries.
         */
        private final List<WeakReference<Project>> mCachedProjects = new LinkedList<>();
        private QuickRefreshCallback mRefreshCallback;

        ImplProjects(QuickRefreshCallback callback) {
            mRefreshCallback = callback;
        }

        @Override
        public Result<Boolean, DSErr> has(String id) {
            File prjInQuestion = new File(mDirProjects, id);
            // The marker wins over the folder: with both "abc" and "abc.rm" present, has("abc") is
            // false.
            if (new File(mDirProjects, id + SUFFIX_REMOVED).exists()) {
                return Result.ok(false);
            }

            return Result.ok(prjInQuestion.isDirectory());
        }

        /**
         * Returns an empty list when the projects directory cannot be listed; marker folders
         * themselves and folders with a marker are skipped.
         */
        List<File> getProjectsFolders() {
            File[] files = mDirProjects.listFiles();
            if (files == null) {
                return new ArrayList<>();
            }
            ArrayList<File> projects = new ArrayList<>(files.length);
            for (File file : files) {
                if (file.isDirectory()) {
                    if (file.getName().endsWith(SUFFIX_REMOVED)) {
                        continue;
                    }
                    if (new File(file.getParentFile(), file.getName() + SUFFIX_REMOVED).exists()) {
                        continue;
                    }
                    projects.add(file);
                }
            }
            return projects;
        }

        @Override
        public Result<Project, DSErr> get(String id, List<Migration> migrations) {
            // Opens the project first; the migration steps below run only on an opened project.
            Result<Project, DSErr> res = get(id);
            if (res.isOk()) {

                Result<Long, DSErr> version = res.get().getData().execute(DataSource.IsolationLevel.None,
                        tx -> Scrapers.readProjectVersion(tx));
                // A project whose version cannot be read is treated as version 0 and that value is
                // written back before migrating.
                if (version.hasErr()) {
                    Result<?, DSErr> written = res.get().getData().execute(DataSource.IsolationLevel.None,
                            tx -> Scrapers.writeProjectVersion(tx, 0L));
                    if (written.hasErr()) {
                        return Result.castErr(written);
                    }
                    version = Result.ok(0L);
                }

                // Sorts the caller's list in place. With stored version 2 and migrations 1, 3, 5,
                // migration 1 is skipped and 3 then 5 run; a second migration with an already
                // reached version is skipped, since only strictly greater versions run.
                Collections.sort(migrations);
                for (int j = 0; j < migrations.size(); j++) {
                    Migration migration = migrations.get(j);
                    if (migration.getVersion() > version.get()) {
                        Result<None, DSErr> none =
                                res.get().run(migration);
                        // On a failed migration the opened project is destroyed and the error
                        // returned, so the caller never gets a partly migrated instance.
                        if (none.hasErr()) {
                            Lang.destroy(res.get());
                            return Result.castErr(none);
                        }
                        version = Result.ok(migration.getVersion());
                    }
                }
            }

            return res;
        }

        @Override
        public Result<Project, DSErr> get(String id) {
            // The whole lookup-or-open runs under the cache lock, so two callers asking for the
            // same id cannot both open the storage.
            synchronized (mCachedProjects) {
                for (WeakReference<Project> ref : mCachedProjects) {
                    Project p = ref.get();
                    if (p != null && !p.isDestroyed()) {
                        // retain can refuse, for example while the instance is shutting down, and
                        // then the loop goes on and a fresh instance is opened below.
                        if (p.getId().equals(id) && p.retain()) {
                            return Result.ok(p);
                        }
                    }
                }

                File dirPrj = new File(mDirProjects, id);
                File dirPrjTmp = new File(dirPrj, "prjTmp");
                File dirPrjRemove = new File(mDirProjects, id + SUFFIX_REMOVED);
                // A missing folder or an existing marker both mean not found; with a marker the
                // deletion is retried, folder before marker, so a failure leaves the marker and
                // keeps the project hidden.
                if (!dirPrj.exists() || dirPrjRemove.exists()) {
                    if (dirPrjRemove.exists()) {
                        try {
                            delete(dirPrj);
                            delete(dirPrjRemove);
                        } catch (IOException ex) {
                            LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for removal: ", ex);
                        }
                    }
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,
                            id));
                }

                // The temporary datasource is asserted to be created, unlike the storage below,
                // whose failure is turned into a ResourceNotFound error.
                DataSource dsTemp = VFS.getDefault().execute(DataSource.IsolationLevel.None,
                        tx -> tx.getAbstraction(DSPathSubSet.class)
                                .ifOk(path -> path.subset(DS_ID_PRJ_TMP_NAME, Path.fromFile(dirPrjTmp)))).assertOk().get();
                Result<DataSource, DSErr> storage = BVNDataSource.createOrOpen(DS_ID_PRJ_DATA_NAME, dirPrj);
                if (storage.isOk()) {
                    Project p = Project.create(id, storage.get(), dsTemp);
                    // Every commit to the project's data calls updateProject, which rebuilds the
                    // cached indices unless the trade-off is MoreSpeed; failing to register the
                    // hook is only logged.
                    p.getData().execute(DataSource.IsolationLevel.None,
                            tx -> tx
                                    .getAbstraction(DSTransactionCommitHook.class).ifOk(cb -> cb.add(snapshot -> getIndices().updateProject(p)))
                    ).logErr();
                    mCachedProjects.add(new WeakReference<Project>(p));
                    return Result.ok(p);
                }
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id));
            }
        }

        @Override
        public Result<Project, DSErr> get(String id, boolean openOrCreate) {
            synchronized (mCachedProjects) {
                File dirPrj = new File(mDirProjects, id);
                // Rechecking exists after a failed mkdirs covers another caller creating the
                // folder in between; a marked project is still reported as not found by get.
                if (openOrCreate && !dirPrj.exists() && !dirPrj.mkdirs() && !dirPrj.exists()) {
                    return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + dirPrj));
                }
                return get(id);
            }
        }

        /**
         * Volatile so updateProject, which reads it without a lock, sees changes made by
         * setTradeOff; it starts null, which counts as not MoreSpeed.
         */
        private volatile TradeOff mTradeOff;

        boolean isMoreSpeed() {
            return mTradeOff == TradeOff.MoreSpeed;
        }

        @Override
        public void setTradeOff(TradeOff tradeOff) {
            boolean wasMoreSpeed = isMoreSpeed();
            mTradeOff = tradeOff;
            // Only a switch away from MoreSpeed refreshes, because updateProject skipped index
            // rebuilds while it was set.
            if (wasMoreSpeed && !isMoreSpeed()) {
                // catch up with the commits the indices skipped
                mRefreshCallback.refresh(getProjectsFolders());
            }
        }

        @Override
        public Result<ProjectStats, DSErr> getStats(String id) {
            // Sums the sizes of all files under the project folder, walking breadth-first with a
            // deque; folders that cannot be listed add nothing. The size is fixed when the method
            // runs and does not follow later changes.
            return has(id).ifOk(exists -> {
                if (!exists) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, id));
                }
                File folder = new File(mDirProjects, id);
                long size = 0;
                java.util.Deque<File> todo = new java.util.ArrayDeque<>();
                todo.add(folder);
                while (!todo.isEmpty()) {
                    File[] files = todo.pop().listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isDirectory()) {
                                todo.add(f);
                            } else {
                                size += f.length();
                            }
                        }
                    }
                }
                final long total = size;
                return Result.ok(new ProjectStats() {
                    @Override
                    public File getFolder() {
                        return folder;
                    }

                    @Override
                    public long getSize() {
                        return total;
                    }
                });
            });
        }

        @Override
        public Result<None, DSErr> updateIndex(String id) {
            // Does not check that the project exists; the folder is passed to the indices as it
            // is.
            List<File> dirs = new ArrayList<>();
            dirs.add(new File(mDirProjects, id));
            mRefreshCallback.refresh(dirs);
            return Result.none();
        }

        @Override
        public Result<Project, DSErr> create() {
            synchronized (mCachedProjects) {
                File file;
                // Draws random UUID names until one is unused; a false mkdirs is accepted when the
                // folder exists anyway.
                do {
                    file = new File(mDirProjects, UUID.randomUUID().toString());
                } while (file.exists());


                if (!file.mkdirs()) {
                    if (!file.exists()) {
                        return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + file));
                    }
                }


                // Opening the new empty folder through get creates its storage and caches the
                // instance.
                return get(file.getName());
            }
        }

        @Override
        public Result<Project, DSErr> create(Project source, Progress<Float> progress) {
            // Copies the whole tree from the source root into the new project's root inside nested
            // Best-isolation transactions; the new project is returned only when the copy
            // succeeds, and progress may be null.
            return create().ifOk(
                    dstp -> source.getData().execute(DataSource.IsolationLevel.Best, tx -> dstp.getData().execute(DataSource.IsolationLevel.Best,
                            tx2 -> DS.copyDirectory(tx, Path.getRoot(), tx2, Path.getRoot(), progress)))
                            .ifOk(version -> Result.ok(dstp))
            );
        }

        @Override
        public Result<Project, DSErr> create(Project source) {
            return create(source, null);
        }

        @Override
        public Result<None, DSErr> remove(String id) {
            // Destroys and uncaches the matching live instance first, so its datasource is closed
            // before its files are deleted.
            synchronized (mCachedProjects) {
                Iterator<WeakReference<Project>> iter = mCachedProjects.iterator();
                while (iter.hasNext()) {
                    WeakReference<Project> ref = iter.next();
                    Project p = ref.get();
                    if (p == null) {
                        continue;
                    }
                    if (p.getId().equals(id)) {
                        /*
                         * try to close the cached project and thus its datasource.
                         */

                        Lang.destroy(p);

                        iter.remove();
                        break;
                    }
                }

                File dirPrj = new File(mDirProjects, id);
                if (dirPrj.exists()) {
                    File dirPrjRemove = new File(mDirProjects, id + SUFFIX_REMOVED);
                    // The marker is created before deleting, so a failed or interrupted deletion
                    // leaves the project hidden; after a successful deletion the marker stays
                    // until a later get for the same id removes it.
                    if (!dirPrjRemove.mkdirs()) {
                        if (!dirPrjRemove.exists()) {
                            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + dirPrjRemove));
                        }
                    }
                    try {
                        delete(dirPrj);

                        List<File> dirs = new ArrayList<>();
                        dirs.add(dirPrj);
                        // Indices are refreshed only after the folder was deleted; a failed
                        // deletion is logged and the method still reports success.
                        mRefreshCallback.refresh(dirs);
                    } catch (IOException ex) {
                        LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for removal: ", ex);
                    }
                }
            }
            return Result.none();
        }

        @Override
        public Result<None, DSErr> clear() {
            // Every cached instance is destroyed and the cache emptied before any folder is marked
            // or deleted.
            synchronized (mCachedProjects) {
                for (WeakReference<Project> ref : mCachedProjects) {
                    Project p = ref.get();
                    if (p == null) {
                        continue;
                    }
                    /*
                     * try to close the cached project and thus its datasource.
                     */
                    Lang.destroy(p);
                }

                mCachedProjects.clear();
                List<File> dirs = getProjectsFolders();
                for (File dirPrj : dirs) {
                    String id = dirPrj.getName();
                    File dirPrjRemove = new File(mDirProjects, id + SUFFIX_REMOVED);
                    if (!dirPrjRemove.mkdirs()) {
                        if (!dirPrjRemove.exists()) {
                            // The first folder that cannot be marked stops the loop with an error,
                            // leaving later folders untouched and the indices not refreshed.
                            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "failed to mark as deleted " + dirPrjRemove));
                        }
                    }
                    try {
                        delete(dirPrj);
                    } catch (IOException ex) {
                        LoggerFactory.getLogger(getClass()).warn("failed to delete project which is pending for " +
                                "removal: ", ex);
                    }
                }
            }
            // Refreshes with the folders still listed as live after the loop; marked folders are
            // no longer part of that list.
            mRefreshCallback.refresh(getProjectsFolders());
            return Result.none();
        }
    }

    class ImplIndicies implements Workspace.Indices {
        /**
         * Index datasources keyed by definition id; its own monitor guards every access.
         */
        private final Map<String, ImplIndexDatasource> mCache = new HashMap<>();

        @Override
        public Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition, Progress<Float> progress) {
            synchronized (mCache) {
                ImplIndexDatasource idx = mCache.get(definition.getId());
                if (idx != null) {
                    return Result.ok(idx);
                }
                // Only a datasource whose refresh succeeded is cached, so a failed build is tried
                // again on the next call; other callers wait on the lock while it builds.
                return new ImplIndexDatasource(ImplBVNWorkspace.this, definition)
                        .refresh().ifOk(datasource -> {
                            mCache.put(definition.getId(), datasource);
                            return Result.ok(datasource);
                        });
            }
        }

        @Override
        public void clear(CacheLevel level) {
            synchronized (mCache) {
                // DISK removes only the direct entries of the index directory, without checking
                // each delete's result; the memory cache is emptied at every level.
                if (level == CacheLevel.DISK) {
                    File[] files = mDirIndex.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            f.delete();
                        }
                    }
                }
                mCache.clear();
            }
        }

        Result<None, DSErr> updateProject(Project project) {
            // In MoreSpeed no rebuild happens, and setTradeOff catches up when the mode changes.
            if (mProjects.isMoreSpeed()) {
                return Result.none();
            }
            synchronized (mCache) {
                for (ImplIndexDatasource idx : mCache.values()) {
                    idx.rebuild(project);
                }
            }
            return Result.none();
        }

        /**
         * Runs a selective refresh of every cached index over the given folders.
         */
        Result<None, DSErr> quickRefreshIndex(List<File> folders) {
            synchronized (mCache) {
                for (ImplIndexDatasource idx : mCache.values()) {
                    idx.selectiveRefresh(folders, false);
                }
            }
            return Result.none();
        }

        @Override
        public Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition definition) {
            // Supplies a progress that is never interrupted and drops every update.
            return get(definition, new Progress<Float>() {
                @Override
                public boolean isInterrupted() {
                    return false;
                }

                @Override
                public void publishProgress(Float state) {
                }
            });
        }
    }
}
