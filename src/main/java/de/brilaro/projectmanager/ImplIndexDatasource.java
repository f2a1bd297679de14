/*
 * Keeps an in-memory list of project metadata records, stores it as JSON in the workspace index
 * directory, and serves it as a DataSource by handing every transaction to a delegate built from
 * that list. The constructor loads the file. A refresh decides for each known project whether its
 * record is kept, rescraped or dropped, by comparing the master head file against the stored
 * values. It then scrapes project folders that have no record, swaps in the new list and writes it
 * back. Scraping runs every scraper of the definition against an opened Project in parallel and
 * merges the fields into one record. The monitor of mDefinition guards swapping mIndex together
 * with its delegate.
 */
package de.brilaro.projectmanager;

import com.brilaro.wiz.root.Head;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import io.Base64;
import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import me.doubledutch.lazyjson.LazyArray;
import me.doubledutch.lazyjson.LazyObject;

import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.Strings;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * ImplIndexDatasource is the default implementation of the
 * 'Projects Index' -  a simple orm. this datastore simple stores projectmetadata information in
 * 'human readable' format
 */
class ImplIndexDatasource implements DataSource {

    /**
     * Supplies the id and revision for the file name and the scrapers to run. Its monitor is the
     * lock for mIndex and mDataSourceIndex.
     */
    private final WorkspaceIndexBuilder.WorkspaceIndexDefinition mDefinition;
    private final ImplBVNWorkspace mWorkspace;
    private final File mIndexFile;

    /**
     * Replaced as a whole by updateIndex. rebuild and deleteIdsFromIndex edit this list in place
     * and then pass it back to updateIndex.
     */
    private List<DTO> mIndex;

    /**
     * Datasource delegate which calls the relevant methods
     */
    private DataSource mDataSourceIndex;

    /**
     * Strategy that sets each known project's check status during a refresh. The constructor fixes
     * it to CompareHeadLastMod.
     */
    private VerifyIndexMode mIndexVerifier;

    /**
     * DataSource implementation with explicit list of definitions
     */
    ImplIndexDatasource(ImplBVNWorkspace workspace,
                        WorkspaceIndexBuilder.WorkspaceIndexDefinition definition) {
        mDefinition = definition;
        mWorkspace = workspace;
        // The file name is "<id>_<revision>", so id "projects" with revision 3 gives "projects_3".
        // This name is also getId, so each revision reads and writes its own file.
        mIndexFile = new File(workspace.getDirIndex(), mDefinition.getId() + "_" + mDefinition
                .getRevision());

        mIndexVerifier = VerifyIndexMode.CompareHeadLastMod;
        // loadIndex always ends in updateIndex, with an empty list if the file is missing or
        // unreadable, so the delegate exists before execute can be called.
        loadIndex();
    }

    /**
     * Replaces the current index and optionally persists it
     */
    private void updateIndex(List<DTO> index, boolean persist) {
        // List and delegate are swapped together so readers never pair one list with another
        // list's delegate. saving runs outside this block because saveIndex takes the same lock
        // itself.
        synchronized (mDefinition) {
            mIndex = index;
            mDataSourceIndex = DS.asDataSource(getId(), mIndex);
        }
        if (persist) {
            saveIndex();
        }

    }

    /**
     * here all project folders are checked and changed projects reindexed - consider this a heavyweight task
     */
    Result<ImplIndexDatasource, DSErr> refresh() {
        // The full refresh passes every project folder and sets deleteUnknownProjects, so records
        // whose folder is no longer listed are dropped.
        return selectiveRefresh(mWorkspace.getProjects().getProjectsFolders(), true);
    }


    Result<ImplIndexDatasource, DSErr> selectiveRefresh(List<File> projectFolders,
                                                        boolean deleteUnknownProjects) {
        long start = System.currentTimeMillis();
        try {
            List<DTOCheckContainer> containers;
            synchronized (mDefinition) {
                // Wraps a snapshot taken under the lock. Wrapping panics on a record whose id
                // segment differs from its local folder name.
                containers = DTOCheckContainer.wrap(mIndex);
            }
            // Afterwards no container is left in the Unkown state, because the second loop in that
            // method resolves any remaining ones.
            List<File> unknownProjects = buildCheckStatusAndLookForUnknownProjects(containers,
                    projectFolders, deleteUnknownProjects);

            // Pre-filled with nulls so each parallel job writes only its own slot x, and the
            // result order matches the old index order.
            List<DTO> determinedIds = new CopyOnWriteArrayList<>();

            // pre-built the list, so that the order is independent of parallel mode
            for (int i = 0; i < containers.size(); i++) {
                determinedIds.add(null);
            }
            List<Forked.Job> jobs = new ArrayList<>();

            for (int i = 0; i < containers.size(); i++) {
                final int x = i;
                jobs.add(() -> {
                    DTOCheckContainer container = containers.get(x);
                    switch (container.status) {
                        case Unchanged:
                            determinedIds.set(x, container.dto);
                            break;
                        case NeedsUpdate:
                            // mmh - this can take very long for a corrupted project,
                            // should be executed in isolated environment
                            DTO dto = runScrapers(container.id);
                            determinedIds.set(x, dto);
                            break;
                        // Leaving the slot null is what removes the record, since null slots are
                        // stripped below.
                        case NeedsDeletion:
                            break;
                        case Unkown:
                        default:
                            throw new Panic();
                    }
                });
            }

            try {
                // Runs at most 4 jobs at a time. If the wait is interrupted, the interrupt flag is
                // restored and processing continues with the slots filled so far.
                Forked.forked(jobs, 4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // drop the remaining placeholders, including those of deleted projects
            for (int i = determinedIds.size() - 1; i >= 0; i--) {
                if (determinedIds.get(i) == null) {
                    determinedIds.remove(i);
                }
            }
            long st = System.currentTimeMillis();
            // warning: we are "blind" because we have trashed or corrupted projects here, which might
            // take "long" time to run. but the idea is that we don't have many of them
            try {
                // Folders with no record are scraped one by one and appended after the known
                // projects, in the order of projectFolders.
                for (File p : unknownProjects) {
                    DTO sample = runScrapers(p.getName());
                    determinedIds.add(sample);
                }
            } finally {
                long diff = System.currentTimeMillis() - st;
                Log.d(getClass(), "unknown " + diff);
            }

            updateIndex(determinedIds, true);
            return Result.ok(this);
        } finally {
            long loadTimeIndex = System.currentTimeMillis() - start;
            Log.d(getClass(), "selectiveRefresh took " + loadTimeIndex);
        }
    }

    /**
     * Removes at most one record per wanted id, namely the first whose id's last segment matches.
     * Records without a DTId are skipped. If two records share id "p1", a call with ["p1"] removes
     * only the first.
     */
    Result<ImplIndexDatasource, DSErr> deleteIdsFromIndex(List<String> ids) {
        List<DTO> blacklist = new ArrayList<>();
        // Searches a copy, so the list being iterated is never modified during the search.
        List<DTO> dtos = new ArrayList<>(mIndex);
        for (String wantedId : ids) {
            for (DTO dto : dtos) {
                Result<DTId, DSErr> dtId = dto.getAbstraction(DTId.class);
                if (dtId.isOk()) {
                    String idSegment = dtId.get().getValue().getLastSegment();
                    if (idSegment.equals(wantedId)) {
                        blacklist.add(dto);
                        break;
                    }
                }
            }
        }
        // removeAll uses equals on the records. Passing the edited list back rebuilds the delegate
        // and writes the file.
        mIndex.removeAll(blacklist);
        updateIndex(mIndex, true);
        return Result.ok(this);
    }

    /**
     * For each folder with a matching record, sets that record's status through the verifier.
     * Folders without a record are returned for scraping. Any record still Unkown afterwards had
     * no folder in the list.
     */
    private List<File> buildCheckStatusAndLookForUnknownProjects(List<DTOCheckContainer> containers,
                                                                 List<File> projectFolders,
                                                                 boolean deleteUnknownProjects) {

        List<File> unknownProjects = new ArrayList<>();
        for (File f : projectFolders) {
            // Linear search per folder, so the cost grows with folders times records.
            Optional<DTOCheckContainer> container = DTOCheckContainer.byId(containers, f.getName());
            if (container.isPresent()) {
                // update status only for known projects
                mIndexVerifier.updateStatus(f, container.get());
            } else {
                //if project was freshly cloned, there are no meta data yet
                unknownProjects.add(f);
            }
        }

        // unchanged by default unless the user wants to delete unknown projects
        for (DTOCheckContainer c : containers) {
            if (c.status == CheckStatus.Unkown) {
                // With deleteUnknownProjects false, records of unlisted folders are kept as they
                // are, which lets selectiveRefresh cover a subset of folders.
                if (deleteUnknownProjects) {
                    c.status = CheckStatus.NeedsDeletion;
                } else {
                    c.status = CheckStatus.Unchanged;
                }
            }
        }

        return unknownProjects;
    }

    /**
     * Rescrapes the given project and replaces its entry in the index
     */
    DTO rebuild(Project project) {
        // Scraping runs before taking the lock, so slow scrapers do not block readers of the
        // index.
        DTO dto = runScrapers(project);
        synchronized (mDefinition) {
            List<DTO> begin = new ArrayList<>(mIndex);
            // Iterates a copy because mIndex is modified inside the loop. Records are matched by
            // local folder name. Only the first match is removed, and the new record is appended
            // at the end, so its position can change.
            for (DTO d : begin) {
                File f = d.get(DTLocalFile.class, null);
                if (f != null) {
                    String id = f.getName();
                    if (project.getId().equals(id)) {
                        mIndex.remove(d);
                        break;
                    }
                }
            }
            mIndex.add(dto);
            updateIndex(mIndex, true);
            return dto;
        }
    }

    private static File getHeadFile(File localProjectDir, String branch) {
        // The branch name is encoded as modified UTF-8 and then Base64, giving the file name under
        // refs/heads. CompareHeadLastMod checks the timestamp of this same path.
        String urlEncodedName = Base64.encode(Strings.toModifiedUTF8(branch));
        return new File(localProjectDir, "refs/heads/" + urlEncodedName);
    }

    private DTOBuilder createBasicDTO(String id) {
        File localDir = getProjectLocalDir(id);

        File indications = getHeadFile(localDir, "master");

        // File.lastModified returns 0 when the file is missing. The value stored in DTCount is
        // what CompareHeadLastMod compares on the next refresh.
        long lastMod = indications.lastModified();
        DTOBuilder dto = DTOBuilder.define(this.getId());
        // The id combines this datasource's id with the project folder name, whose last segment
        // DTOCheckContainer checks against the folder.
        dto.put(DTId.class, new DTId(Id.create(this.getId(), id)));
        dto.put(DTLocalFile.class, new DTLocalFile(localDir));
        dto.put(DTCount.class, new DTCount(lastMod));
        return dto;
    }

    /**
     * Used when a project cannot be opened. It records only the base fields, the given health
     * status and a Normal project status, with no scraper fields.
     */
    private DTOBuilder createFailDTO(String id, DTProjectHealthStatus.ProjectHealthStatus status) {
        return createBasicDTO(id)
                .put(DTProjectHealthStatus.class, new DTProjectHealthStatus(status))
                .put(DTProjectStatus.class, new DTProjectStatus(DTProjectStatus.ProjectStatus.Normal));

    }

    private File getProjectLocalDir(String id) {
        return new File(mWorkspace.getDirProjects(), id);
    }

    /**
     * Builds a full record for an opened project: the base fields, the master commit as
     * DTRevision, every scraper's field, and a health status derived from the share of scrapers
     * that failed.
     */
    DTO runScrapers(Project p) {
        File localDir = getProjectLocalDir(p.getId());

        DTOBuilder dto = createBasicDTO(p.getId());

        // add current last commit hash (including revision to detect updates between entire workspaces
        try {
            Head head = Head.read(new File(localDir, "refs/heads"), "master");
            // When the head is missing or unreadable, the record is built without DTRevision.
            if (head != null) {
                dto.put(DTRevision.class, new DTRevision(head.getCommit().toString()));
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to parse head 'master'");
        }

        // we can run this in parallel , because each job might be triggered by an independent thread
        AtomicInteger fail = new AtomicInteger();
        List<Forked.Job> jobs = new ArrayList<>(8);
        for (Scraper s : mDefinition.getInternalDefinitions()) {
            jobs.add(() -> {
                // An ok result holds an Optional field. An empty Optional adds nothing and does
                // not count as a failure. Only an error result counts.
                Result optionalFieldResult = p.run(s);

                if (optionalFieldResult.isOk()) {
                    Field field = (Field) ((Optional) optionalFieldResult.get()).asNullable();
                    if (field != null) {
                        synchronized (dto) {
                            //noinspection unchecked
                            dto.put(s.getSerializer().getType(), field);
                        }
                    }
                } else {
                    fail.incrementAndGet();
                }
            });
        }

        try {
            Forked.forked(jobs, 4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        float errors = fail.get();
        // For example, 3 failures out of 5 gives 60, which is DAMAGED, while 2 out of 4 gives
        // exactly 50, which stays OK. With no scrapers, 0/0 is NaN, the comparison is false, and
        // the record is OK.
        float percentFailure = (errors / mDefinition.getInternalDefinitions().size()) * 100;
        if (percentFailure > 50) {
            dto.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED));
        } else {
            dto.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.OK));
        }
        return dto.create();
    }

    /**
     * Opens the project by folder name and always returns a record, even for folders that are not
     * valid projects.
     */
    DTO runScrapers(String id) {
        // in this case we have a trashed project (or simple file trash not beloning to a project)
        try {
            Result<Project, DSErr> projectResult = mWorkspace.getProjects().get(id);
            if (projectResult.isOk()) {
                try {
                    return runScrapers(projectResult.get());
                } finally {
                    // The opened project is destroyed after scraping, even when scraping throws.
                    projectResult.get().destroy();
                }
            } else {

                LoggerFactory.getLogger(getClass()).warn("failed to runScraper on {}, reason: {}", id, projectResult.getErr().asException());

                // A locked project keeps a LOCKED entry. Because its health is not OK, the
                // verifier marks it NeedsUpdate on every refresh.
                if (projectResult.isErr(DSErr.DSErrType.ResourceLocked)) {
                    // locked projects belongs to the index, but cannot be scraped
                    DTOBuilder dto = createFailDTO(id, DTProjectHealthStatus.ProjectHealthStatus.LOCKED);
                    return dto.create();
                } else {
                    DTOBuilder dto = createFailDTO(id, DTProjectHealthStatus.ProjectHealthStatus.DAMAGED);
                    return dto.create();
                }
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).warn("failed to runScraper on {}, reason: {}", id, ex);
            // Unlike createFailDTO, this record has no DTProjectStatus.
            DTOBuilder dto = createBasicDTO(id);
            return dto.put(DTProjectHealthStatus.class, new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED)).create();
        }

    }

    /**
     * Serializes every record in parallel into its own index of the "projects" array, so the file
     * keeps the in-memory order.
     */
    void saveIndex() {
        //This could be an heavyweight task
        try {
            Streams.writeFile(mIndexFile, (OutputStream os) -> {
                JSONObject root = new JSONObject();
                JSONArray array = new JSONArray();

                List<Forked.Job> jobs = new ArrayList<>(32);
                root.put("projects", array);

                // Only the job list is built under the lock. The jobs themselves read mIndex when
                // they run.
                synchronized (mDefinition) {
                    for (int i = 0; i < mIndex.size(); i++) {
                        final int idx = i;
                        jobs.add(() -> {
                            JSONObject jo = DTOFactory.getFactory().toJson(mIndex.get(idx));
                            synchronized (array) {
                                array.put(idx, jo);
                            }
                        });
                    }
                }

                try {
                    Forked.forked(jobs, 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Written in a finally block, so the file is still written after an
                    // interrupted wait, containing whatever entries were filled in by then.
                    root.write(os);
                }
                return None.NIL;
            });
        } catch (IOException e) {
            // A write failure is only logged. The in-memory index stays in use.
            LoggerFactory.getLogger(getClass()).info("failed to write index: " + mIndexFile, e);
        }
    }

    void loadIndex() {
        if (mIndexFile.exists()) {
            try {

                FileInputStream in = new FileInputStream(mIndexFile);
                long start = System.currentTimeMillis();
                try {
                    // The whole file is decoded as UTF-8 and parsed lazily. Each entry is turned
                    // back into a string, and a job parses it into a record.
                    LazyObject jsonObject = new LazyObject(new String(Streams.readFully(in), "UTF-8"));
                    LazyArray ids = jsonObject.getJSONArray("projects");
                    List<DTO> dtos = new ArrayList<>(ids.length());

                    // Placeholders keep each entry at its file position regardless of which job
                    // finishes first.
                    for (int i = 0; i < ids.length(); i++) {
                        dtos.add(null);
                    }

                    List<Forked.Job> jobs = new ArrayList<>(ids.length());
                    for (int i = 0; i < ids.length(); i++) {
                        final String strId = ids.getJSONObject(i).toString();
                        final int k = i;
                        jobs.add(() -> {
                            JSONObject jo = new JSONObject(new JSONTokener(strId));
                            DTO dto = DTOFactory.getFactory().fromJson(jo);
                            synchronized (dtos) {
                                dtos.set(k, dto);
                            }
                        });
                    }

                    try {
                        Forked.forked(jobs, 8);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    // drop the remaining placeholders
                    synchronized (dtos) {
                        for (int i = dtos.size() - 1; i >= 0; i--) {
                            if (dtos.get(i) == null) {
                                dtos.remove(i);
                            }
                        }

                    }

                    // Not persisted, since the list has just been read from that file.
                    updateIndex(dtos, false);
                } finally {
                    in.close();
                    long diff = System.currentTimeMillis() - start;
                    Log.d(getClass(), "loadIndex() took " + diff);
                }
            } catch (IOException | JSONException | ArrayIndexOutOfBoundsException e) {
                LoggerFactory.getLogger(getClass()).info("failed to load index from: " + mIndexFile, e);
                updateIndex(new ArrayList<DTO>(0), false);
            }
        } else {
            LoggerFactory.getLogger(getClass()).info("no index available: {}", mIndexFile);
            updateIndex(new ArrayList<DTO>(0), false);
        }
    }


    @Override
    public String getId() {
        // The index file name, for example "projects_3". It also serves as the source id of the
        // built records and the first part of their ids.
        return mIndexFile.getName();
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Every query and transaction goes to the delegate built from the list current at the last
        // updateIndex.
        return mDataSourceIndex.execute(isolationLevel, function);
    }

    /**
     * Pairs a record with the values used for change detection, plus a mutable check status that
     * starts as Unkown.
     */
    private static class DTOCheckContainer {
        CheckStatus status = CheckStatus.Unkown;

        final DTO dto;
        final File localDir;
        final String id;
        final Optional<String> commitHash;
        final Optional<Long> lastMod;
        final Optional<DTProjectHealthStatus.ProjectHealthStatus> healthStatus;

        DTOCheckContainer(DTO dto) {
            this.dto = dto;
            // A record must carry a local folder and an id, and the id's last segment must equal
            // the folder name, or construction fails.
            this.localDir = dto.get(DTLocalFile.class).assertOk().get();
            this.id = dto.get(DTId.class).assertOk().get().getLastSegment();
            if (!localDir.getName().equals(this.id)) {
                throw new Panic("violation: " + id + " vs " + localDir.getName());
            }

            commitHash = Optional.some(dto.get(DTRevision.class, null));
            lastMod = Optional.some(dto.get(DTCount.class, null));
            healthStatus = Optional.some(dto.get(DTProjectHealthStatus.class, null));
        }

        static List<DTOCheckContainer> wrap(List<DTO> dtos) {
            List<DTOCheckContainer> containers = new ArrayList<>(dtos.size());
            for (DTO d : dtos) {
                containers.add(new DTOCheckContainer(d));
            }
            return containers;
        }

        /**
         * Returns the first container whose id equals wantedId, or none.
         */
        static Optional<DTOCheckContainer> byId(List<DTOCheckContainer> containers, String wantedId) {
            for (DTOCheckContainer c : containers) {
                if (c.id.equals(wantedId)) {
                    return Optional.some(c);
                }
            }
            return Optional.none();
        }

    }

    private enum CheckStatus {
        Unkown,
        Unchanged,
        NeedsUpdate,
        NeedsDeletion;
    }


    private enum VerifyIndexMode {
        CompareHead {
            @Override
            void updateStatus(File localDir, DTOCheckContainer container) {
                // Records whose health is not OK are always rescraped, so damaged and locked
                // projects are retried on each refresh.
                if (container.healthStatus.asNullable() != DTProjectHealthStatus.ProjectHealthStatus.OK) {
                    container.status = CheckStatus.NeedsUpdate;
                    return;
                }

                try {
                    // Compares the stored DTRevision with the current master commit. A missing
                    // head means deletion. On an IOException the status is left as Unkown, which
                    // the caller then resolves by its delete flag.
                    Head currentHead = Head.read(new File(localDir, "refs/heads"), "master");
                    if (currentHead != null) {
                        if (container.commitHash.isPresent() && currentHead.getCommit().toString().equals(container.commitHash.get())) {
                            container.status = CheckStatus.Unchanged;
                        } else {
                            container.status = CheckStatus.NeedsUpdate;
                        }
                    } else {
                        container.status = CheckStatus.NeedsDeletion;
                    }
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse head 'master'");
                }
            }
        },
        CompareHeadLastMod {
            @Override
            void updateStatus(File localDir, DTOCheckContainer container) {

                if (container.healthStatus.asNullable() != DTProjectHealthStatus.ProjectHealthStatus.OK) {
                    container.status = CheckStatus.NeedsUpdate;
                    return;
                }

                // Uses only the head file's timestamp, so no head is parsed for unchanged
                // projects.
                File indications = getHeadFile(localDir, "master");

                long lastMod = indications.lastModified();
                // A timestamp of 0 for a file that does not exist means the project is dropped. If
                // the stored value is 1700 and the current one is 1700, the record is Unchanged.
                // Any other current value, or a record without DTCount, gives NeedsUpdate.
                if (lastMod == 0L && !indications.exists()) {
                    container.status = CheckStatus.NeedsDeletion;
                } else if (container.lastMod.isPresent() && lastMod == container.lastMod.get()) {
                    container.status = CheckStatus.Unchanged;
                } else {
                    container.status = CheckStatus.NeedsUpdate;
                }
            }
        };

        abstract void updateStatus(File localDir, DTOCheckContainer container);


    }

}
