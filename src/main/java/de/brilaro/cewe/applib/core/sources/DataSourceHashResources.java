/*
 * Resolves resources identified by size and MD5 hash to local files and exposes them through a
 * transaction with read and query abstractions. A lookup first opens a small JSON link file named
 * after the hash in the album folder and accepts it if the recorded size still matches. Otherwise
 * it searches a cached, periodically rebuilt listing of external storage, matching by size and
 * then by computed MD5. As a last resort it fetches the original photo with that hash from the CMP
 * session into the album folder. Each hit is saved as a new link file, a static per-id lock set
 * serializes work on one id across threads and instances, and HashResourceContext batches ids to
 * total and download the missing bytes.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.DetailedPhoto;
import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.PhotoSize;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.CMPException;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import io.ByteProgress;
import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.LockSet;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;

/**
 * A custom DataSource which is able to resolve file resources by md5 hashes. Technically the file system will be scanned for the respective
 * matching md5 hash. If not found, the resource will be tried to be downloaded from cmp (if
 * registered).
 */
public final class DataSourceHashResources implements DataSource {
    /**
     * Prefix of every Id built by createMD5Id; getMD5HashHex panics on ids with any other prefix,
     * and init skips them.
     */
    public final static String ID = "hr";
    /**
     * Static, so every instance and thread locks an id through this one set; read, withEntries,
     * downloadResources and downloadCMP all lock the id before touching its link file or download
     * target.
     */
    private final static LockSet<Id> sResourceLocks = LockSet.createLockHashSet();
    private final Context mContext;
    private final File mAlbumFolder;
    private final DataSourcePool mPool;
    private final FilesystemScanner mScanner;


    /**
     * The .nomedia marker is only written when the album folder already exists; otherwise
     * downloadCMP creates the folder and the marker on its first download. A failure to write the
     * marker is logged and construction carries on.
     */
    public DataSourceHashResources(Context applicationContext, DataSourcePool pool, File albumFolder) {
        mPool = pool;
        mAlbumFolder = albumFolder;
        mContext = applicationContext;
        mScanner = new FilesystemScanner(mContext);
        if (mAlbumFolder.exists()) {
            try {
                new File(mAlbumFolder, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.e(getClass(), "Tagging nomedia failed", e);
            }
        }

    }

    /**
     * Segments are the size as decimal text, the literal md5, the hash and an optional name.
     * getSize reads segment 0 and getMD5HashHex segment 2, so this order must stay. Path
     * separators in the name become underscores, e.g. a/b\c.jpg yields a_b_c.jpg.
     */
    public Id createMD5Id(String md5, long size, @Nullable String name) {
        if (name == null) {
            return Id.create(getId(), Long.toString(size), "md5", md5);
        } else {
            return Id.create(getId(), Long.toString(size), "md5", md5, name.replace('/', '_').replace('\\', '_'));
        }

    }

    /**
     * Links the given md5 hash to an existing local file by saving a softlink into the album folder.
     *
     * @param md5hash      the md5 hash of the file
     * @param existingFile the local file
     */
    public void updateLink(String md5hash, File existingFile) {
        // Stores the file's current length as the link size, so the link only validates while the
        // file keeps that length.
        Softlink link = Softlink.create(existingFile, md5hash);
        link.save(mAlbumFolder);
    }

    public File getAlbumFolder() {
        return mAlbumFolder;
    }

    public HashResourceContext createProvider(HRMode how, List<Id> ids) {
        return new HashResourceContext(this, how, ids);
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The isolation level is ignored; each call runs the work against a fresh transaction that
     * holds no state of its own.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> work) {
        return work.apply(new DSHRTransaction());
    }

    /**
     * Panics rather than returning an error, so callers must only pass ids of this data source.
     */
    private static String getMD5HashHex(Id id) {
        if (!id.getDataSourceId().equals(ID)) {
            throw new Panic("not a correct id: " + id);
        }

        return id.getSegment(2);
    }

    /**
     * Throws NumberFormatException if segment 0 is not a decimal long.
     */
    private static long getSize(Id id) {
        return Long.parseLong(id.getSegment(0));
    }

    private FilesystemScanner getScanner() {
        return mScanner;
    }

    /**
     * Availability of a requested resource: not yet checked, found locally, or has to be downloaded.
     */
    private enum IdResourceStatus {
        UNKOWN,
        LOCAL_AVAILABLE,
        NEED_DOWNLOAD
    }

    /**
     * Per-id state for a batch: the size parsed from the id and whether it was found locally or
     * must be downloaded. It stays UNKOWN until init sets it.
     */
    private static final class IdResource {
        private final Id mId;
        @Nullable
        private Softlink mSoftlink;
        private final long mSize;
        private IdResourceStatus mStatus;

        IdResource(Id id) {
            mId = id;
            mSize = DataSourceHashResources.getSize(mId);
            mStatus = IdResourceStatus.UNKOWN;
        }

        void update(@Nullable Softlink softlink, IdResourceStatus status) {
            mSoftlink = softlink;
            mStatus = status;
        }

        public long getSize() {
            return mSize;
        }

        public IdResourceStatus getStatus() {
            return mStatus;
        }

        public Id getId() {
            return mId;
        }

    }

    /**
     * SCAN_FS searches the storage listing for ids without a valid link; JUST_DOWNLOAD skips that
     * search and marks those ids for download at once.
     */
    public static enum HRMode {
        SCAN_FS, JUST_DOWNLOAD
    }

    /**
     * The batch is resolved once at construction, so getBytesToTransfer and downloadResources work
     * on the status decided then, not on the disk state at call time.
     */
    public static final class HashResourceContext {
        private final DataSourceHashResources mParent;
        private final HRMode mMode;
        private final List<IdResource> mIds;

        private HashResourceContext(DataSourceHashResources dataSourceHashResources, HRMode how, List<Id> ids) {
            mParent = dataSourceHashResources;
            mMode = how;
            mIds = init(ids);
        }

        /**
         * Determines for each unique id of this datasource whether it is available locally or has to be downloaded.
         *
         * @param ids
         */
        private List<IdResource> init(List<Id> ids) {

            final List<IdResource> resources = new ArrayList<IdResource>();
            // Duplicates are found by a linear pass over the resources gathered so far, so n ids
            // cost up to n squared equality checks. Only the first occurrence of each id is kept,
            // and ids of other data sources are dropped.
            for (Id id : ids) {
                //make sure to be unique and for this datasource only
                if (!id.getDataSourceId().equals(mParent.getId()) || contained(id, resources)) {
                    continue;
                }

                Softlink link = Softlink.open(mParent.getAlbumFolder(), DataSourceHashResources.getMD5HashHex(id));
                IdResource resource = new IdResource(id);
                // A link that exists but no longer validates is handled the same as a missing one.
                if (link == null || !link.validatesNow(id)) {
                    File file = null;
                    try {
                        // Only SCAN_FS searches; with JUST_DOWNLOAD the file stays null and the id
                        // falls through to NEED_DOWNLOAD. scanAlways is false here, so the cached
                        // listing is only rebuilt when it is both empty and older than the scanner
                        // lifetime.
                        switch (mMode) {
                            case SCAN_FS: {
                                file = mParent.getScanner().matchMD5(DataSourceHashResources.getSize(id),
                                        DataSourceHashResources.getMD5HashHex(id), false, false);
                                break;
                            }
                        }
                    } catch (InterruptedException e1) {
                        // cant be
                    }


                    //if it happens to match, we save the link to the local resource immediately
                    if (file != null) {
                        Softlink created = Softlink.create(file, DataSourceHashResources.getMD5HashHex(id));
                        created.save(mParent.getAlbumFolder());
                        LoggerFactory.getLogger(getClass()).info("softlink recovered {} -> {}", created.getHash(), created.getLocalPath());
                        resource.update(created, IdResourceStatus.LOCAL_AVAILABLE);

                    } else {
                        LoggerFactory.getLogger(getClass()).info("softlink resource missing {} ", DataSourceHashResources.getMD5HashHex(id));
                        resource.update(null, IdResourceStatus.NEED_DOWNLOAD);
                    }
                } else {
                    LoggerFactory.getLogger(getClass()).info("softlink validates {} -> {}", link.getHash(), link.getLocalPath());
                    resource.update(link, IdResourceStatus.LOCAL_AVAILABLE);
                }

                resources.add(resource);
            }
            return resources;

        }

        private boolean contained(Id id, List<IdResource> fileSystemResources) {
            for (IdResource r : fileSystemResources) {
                if (r.getId().equals(id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums the sizes of ids marked NEED_DOWNLOAD. For example, ids of 1000 and 500 bytes
         * needing download plus one local id give 1500. An entry still UNKOWN panics.
         */
        public long getBytesToTransfer() {
            long sum = 0;
            for (IdResource fileSystemResource : mIds) {
                switch (fileSystemResource.getStatus()) {
                    case NEED_DOWNLOAD:
                        sum += fileSystemResource.getSize();
                        break;
                    case LOCAL_AVAILABLE:
                        // dont care
                        break;
                    default:
                        // must not happen
                        throw new Panic();
                }

            }

            return sum;
        }

        /**
         * Downloads each NEED_DOWNLOAD id in list order. A failed download is only logged and the
         * loop moves on. Statuses are never updated here, so a second call repeats every download.
         */
        public void downloadResources(@Nullable final Progress<ByteProgress> progress) {

            Progress<ByteProgress> byteProgressProgress = new Progress<ByteProgress>() {
                // The total starts at the batch sum from getBytesToTransfer, and each published
                // delta is added to it, so the caller sees progress across all files rather than
                // per file.
                private ByteProgress mTotal = ByteProgress.create(getBytesToTransfer());


                @Override
                public void publishProgress(ByteProgress content) {
                    mTotal = mTotal.transfer(content.getDelta());
                    if (progress != null) {
                        progress.publishProgress(mTotal);
                    }
                }

                @Override
                public boolean isInterrupted() {
                    // Without a caller progress, the downloads cannot be cancelled through this
                    // wrapper.
                    if (progress != null) {
                        return progress.isInterrupted();
                    }

                    return false;
                }
            };

            for (IdResource fileSystemResource : mIds) {
                if (fileSystemResource.getStatus() != IdResourceStatus.NEED_DOWNLOAD) {
                    continue;
                }

                try {
                    // Holds the id lock for the whole download, so concurrent readers of the same
                    // hash wait instead of starting their own resolution.
                    sResourceLocks.lock(fileSystemResource.getId());

                    try {
                        Result<Softlink, DSErr> r = mParent.downloadCMP(fileSystemResource.getId(), byteProgressProgress);
                        if (r.hasErr()) {
                            LoggerFactory.getLogger(getClass()).warn("failed to download file {} -> {}", fileSystemResource.getId(), r.getErr().asException());
                        }


                    } finally {
                        sResourceLocks.unlock(fileSystemResource.getId());
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the whole batch and skips the remaining ids; the interrupt
                    // flag is restored so the caller still sees it.
                    LoggerFactory.getLogger(getClass()).warn("failed to download {}, was interrupted", fileSystemResource.getId());
                    Thread.currentThread().interrupt();
                    return;
                }


            }
        }
    }

    /**
     * Caches a flat list of file paths and sizes from external storage. scan and matchMD5 both
     * synchronize on that list, so a match never sees a half-built listing.
     */
    private static final class FilesystemScanner {
        /**
         * Cache age in milliseconds, i.e. 60 seconds, after which matchMD5 may rebuild the
         * listing.
         */
        private final static long LIFETIME = 60 * 1000;
        private final List<FSEntry> mEntries = new ArrayList<FSEntry>();
        private long mLastUpdated;
        private final Context mContext;

        FilesystemScanner(Context context) {
            mContext = context;
        }

        /**
         * Rebuilds the listing from scratch. If interrupted, the entries found so far stay but
         * mLastUpdated is not set, so the old timestamp lets a later call with scanAlways rescan.
         */
        private void scan(boolean interruptable) throws InterruptedException {
            synchronized (mEntries) {
                mEntries.clear();

                LoggerFactory.getLogger(getClass()).info("scanning...");
                long a = System.currentTimeMillis();

                // we iterate at most the media dirs of the app (have maybe no droid further access)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // getExternalMediaDirs exists only from API 21, hence the version check; these
                    // app-specific dirs are walked first.
                    for (File dir : mContext.getExternalMediaDirs()) {
                        insert(dir, interruptable);
                    }
                }

                //if its allowed, we iterate over the entire file system (but not in a possible android folder)
                File dir = Environment.getExternalStorageDirectory();
                if (dir != null) {
                    // Only the top-level Android folder is excluded, compared by File.equals. A
                    // plain top-level file passed to insert gets null from listFiles and is not
                    // recorded, so only files inside top-level directories enter the listing.
                    File[] reserved = new File[]{new File(dir, "Android")};
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            //only iterate over non reserved
                            boolean isReserved = false;
                            for (File reservedFile : reserved) {
                                if (f.equals(reservedFile)) {
                                    isReserved = true;
                                    break;
                                }
                            }

                            if (isReserved) {
                                continue;
                            }

                            insert(f, interruptable);
                        }
                    }


                }


                // The timestamp is only set after a walk completes.
                mLastUpdated = System.currentTimeMillis();
                LoggerFactory.getLogger(getClass()).info("...scan complete, found {} files, took {}sec", mEntries.size(), ((float) (mLastUpdated - a)) / 1000);
            }
        }

        /**
         * Returns the first listed file whose size equals the given size and whose MD5, computed
         * by reading the file, matches ignoring case; only same-size files are hashed. The listing
         * is rebuilt only when older than LIFETIME and either empty or scanAlways is set. With
         * scanAlways true, a call 30 seconds after a scan reuses the cache and one 90 seconds
         * after rescans. Returns null when nothing matches.
         */
        @Nullable
        File matchMD5(long size, String md5, boolean scanAlways, boolean interruptable) throws InterruptedException {
            synchronized (mEntries) {
                // mLastUpdated starts at zero, so the first call always finds the cache stale and,
                // being empty, scans.
                if ((mLastUpdated + LIFETIME) < System.currentTimeMillis() && (mEntries.isEmpty() || scanAlways)) {
                    LoggerFactory.getLogger(getClass()).info("file cache out of date");
                    scan(interruptable);
                }
                for (FSEntry entry : mEntries) {
                    if (entry.getSize() == size) {
                        // Hashing runs inside the lock, so long reads of large same-size files
                        // block other scans and matches meanwhile.
                        String fileMD5 = UtilHash.getMD5(new File(entry.getPath()));
                        if (fileMD5.toLowerCase(Locale.US).equals(md5.toLowerCase(Locale.US))) {
                            return new File(entry.getPath());
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Recurses depth first through subdirectories, skipping those that ignore rejects, and
         * records every non-directory with its absolute path and its length at scan time. With
         * interruptable set, the interrupt flag is checked on each directory entered; the
         * exception is thrown without clearing the flag.
         */
        private void insert(File dir, boolean interruptable) throws InterruptedException {
            if (dir == null) {
                return;
            }

            if (interruptable && Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            File[] files = dir.listFiles();
            // listFiles gives null for unreadable paths and for non-directories, which then add
            // nothing.
            if (files == null) {
                return;
            }

            for (File f : files) {
                if (f.isDirectory() && !ignore(f)) {
                    insert(f, interruptable);
                } else if (!f.isDirectory()) {
                    mEntries.add(new FSEntry(f.getAbsolutePath(), f.length()));
                }
            }

        }

        /**
         * Skips hidden directories and any directory holding a .nomedia marker, which keeps a
         * tagged album folder out of the listing if it lies under scanned storage.
         */
        private boolean ignore(File dir) {
            return dir.getName().startsWith(".") || (new File(dir, ".nomedia")).exists();
        }

    }

    /**
     * Path and length captured during the scan. If a file has changed size since then, matchMD5
     * compares against the stale length.
     */
    private static final class FSEntry {
        private final String mPath;
        private final long mSize;

        public FSEntry(String absolutePath, long size) {
            mPath = absolutePath;
            mSize = size;
        }

        public long getSize() {
            return mSize;
        }

        public String getPath() {
            return mPath;
        }
    }

    /**
     * Stored as a hidden file named dot plus the hash in the album folder, holding JSON with dst,
     * the absolute target path, and s, the target size when linked. The hash is carried only by
     * the file name.
     */
    private static final class Softlink {
        private final File mLocalPath;
        private final long mSize;
        private final String mHash;

        private Softlink(File file, long size, String hash) {
            mLocalPath = file;
            mSize = size;
            mHash = hash;
        }

        static Softlink create(File existing, String hash) {
            return new Softlink(existing, existing.length(), hash);
        }

        @Nullable
        static Softlink open(File albumFolder, String hashHex) {
            // Any read or parse failure, including a missing link file, is logged and returns
            // null, so callers cannot tell a missing link from a corrupt one.
            File localFile = new File(albumFolder, "." + hashHex);
            try {
                FileInputStream fin = new FileInputStream(localFile);
                try {
                    JSONObject obj = new JSONObject(new JSONTokener(fin));
                    return new Softlink(new File(obj.getString("dst")), obj.getLong("s"), hashHex);
                } finally {
                    fin.close();
                }
            } catch (IOException e) {
                // seems ok
            } catch (JSONException e) {
                // seems ok
            }
            LoggerFactory.getLogger(Softlink.class).warn("failed to open softlink: {}", localFile);
            return null;
        }

        public String getHash() {
            return mHash;
        }

        /**
         * Overwrites any existing link for the same hash.
         */
        void save(File albumFolder) {
            File localFile = new File(albumFolder, "." + mHash);
            try {
                FileOutputStream fin = new FileOutputStream(localFile);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("dst", mLocalPath.getAbsolutePath());
                    obj.put("s", mSize);
                    obj.write(fin);
                } finally {
                    fin.close();
                }
            } catch (FileNotFoundException e) {
                // If the link file cannot be opened and the folder is missing, the folder is
                // created and save runs once more. On that pass the folder exists, so a further
                // failure is logged instead of recursing again.
                try {
                    if (albumFolder.exists()) {
                        LoggerFactory.getLogger(Softlink.class).warn("failed to write softlink: {}", localFile);
                        return;
                    }
                    Files.mkdirs(albumFolder);
                    save(albumFolder);
                } catch (Files.AccessDeniedException e1) {
                    LoggerFactory.getLogger(getClass()).warn("failed to create softlink destination folder: {}", albumFolder);
                }
            } catch (IOException e) {
                LoggerFactory.getLogger(Softlink.class).warn("failed to write softlink: {}", localFile);
            } catch (JSONException e) {
                LoggerFactory.getLogger(Softlink.class).warn("failed to write softlink: {}", localFile);
            }
        }

        public File getLocalPath() {
            return mLocalPath;
        }

        public long getSize() {
            return mSize;
        }

        /**
         * Checks sizes only, not content: the target's current length must equal the stored size,
         * and the stored size must equal the size in the id. A deleted target reports length zero,
         * so it fails unless the size is zero. Example: id size 2048, stored 2048 and file length
         * 2048 validates; a file rewritten to 1900 bytes does not.
         */
        public boolean validatesNow(Id id) {
            if (mLocalPath.length() != mSize) {
                return false;
            }
            if (mSize != Long.parseLong(id.getSegment(0))) {
                return false;
            }
            return true;
        }
    }

    /**
     * Always returns ok; a failed save is only logged, so the returned link may not be on disk.
     */
    private Result<Softlink, DSErr> updateSoftlink(File file, String md5) {
        Softlink r = Softlink.create(file, md5);
        r.save(mAlbumFolder);

        LoggerFactory.getLogger(getClass()).info("updated softlink {} -> {}", md5, file);
        return Result.ok(r);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Sends a media scanner request for the downloaded file.
     */
    private void notifyFile(File outFile) {
        // tell android about a new media file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri contentUri = Uri.fromFile(outFile);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Looks up the CMP data source in the pool and casts it; a missing source and an unavailable
     * session both become ResourceNotFound.
     */
    private Result<Session, DSErr> getCMP() {
        @Nullable DataSource ds = mPool.getDataSource("cwcloud").asNullable();
        if (ds == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the entire CMP datasource is missing"));
        } else {
            Result<Session, DSErr> r = ((DataSourceCeweMyPhotos) ds).getSession();
            if (r.hasErr()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "CMP session is not available {}", r.getErr()));
            }

            return r;
        }
    }

    /**
     * Never scans or downloads and takes no lock: only a validating link yields a file, and
     * anything else is ResourceNotFound.
     */
    public Result<File, DSErr> getLocalFile(Id id) {
        Softlink existing = Softlink.open(mAlbumFolder, getMD5HashHex(id));
        if (existing != null && existing.validatesNow(id)) {
            LoggerFactory.getLogger(getClass()).info("reused softlink {} -> {}", id.toDebug(), existing.getLocalPath());
            return Result.ok(existing.getLocalPath());
        }

        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }

    /**
     * Ensures the local resource has been downloaded. A download will only take place, if required.
     *
     * @param id
     * @param progress
     * @return none or failure
     */
    private Result<None, DSErr> ensureLocalResource(Id id, @Nullable Progress<ByteProgress> progress) {
        // Downloads only when no link validates; the storage scanner is not consulted here.
        Softlink existing = Softlink.open(mAlbumFolder, getMD5HashHex(id));
        if (existing == null || !existing.validatesNow(id)) {
            Result<Softlink, DSErr> r = downloadCMP(id, progress);
            if (r.isOk()) {
                return Result.none();
            }
            return Result.castErr(r);
        }

        return Result.none();

    }

    /**
     * Downloads the original of the photo with the id's md5 hash from CMP into the album folder, regardless of an
     * existing softlink.
     *
     * @param id
     * @param progress
     * @return the softlink to the downloaded file
     */
    private Result<Softlink, DSErr> downloadCMP(Id id, @Nullable Progress<ByteProgress> progress) {
        // Requests a session separately for the search and for the detail call, and uses the first
        // search hit when several photos share the hash.
        String md5hash = getMD5HashHex(id);

        final Result<Session, DSErr> sessionResult = getCMP();
        if (sessionResult.hasErr()) {
            sessionResult.getErr().setId(id);
            return Result.castErr(sessionResult);
        }

        Result<List<Photo>, CMPErr> result = getCMP().get().search("md5Hash", md5hash);
        if (result.hasErr()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, result.getErr()).setFailedId(id));
        }

        // An empty result means CMP holds no photo with that hash.
        if (result.get().isEmpty()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound).setFailedId(id));
        }

        DetailedPhoto photo;
        try {
            photo = getCMP().get().getDetailedPhoto(result.get().get(0).getId());
        } catch (CMPException e) {
            return Result.err(CMPErr.wrap(CMPErr.map(e)));
        }

        // Only the last path component of the server name is kept, prefixed with the hash and "_",
        // so the file always lands directly in the album folder and photos with different hashes
        // never share a file. Example: "a/b/IMG_1.JPG" becomes the hash plus "_IMG_1.JPG". Empty,
        // ".", ".." and a missing name fall back to the hash plus ".jpg".
        String filename = photo.tryGuessOriginalFilename();
        if (filename != null) {
            filename = new File(filename).getName();
            if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                filename = null;
            }
        }
        if (filename == null) {
            filename = md5hash + ".jpg";
        } else {
            filename = md5hash + "_" + filename;
        }

        File outFile = new File(mAlbumFolder, filename);

        try {
            sResourceLocks.lock(id);
            try {
                // create the album folder and keep it out of the media scanner
                if (!outFile.getParentFile().exists()) {
                    Files.mkdirs(outFile.getParentFile());
                    try {
                        new File(mAlbumFolder, ".nomedia").createNewFile();
                    } catch (IOException e) {
                        Log.e(getClass(), "Tagging nomedia failed", e);
                    }
                }
                // An existing file of the same name is overwritten. A partial file left by a
                // failed transfer stays on disk but gets no link.
                FileOutputStream fout = new FileOutputStream(outFile);
                try {
                    // Streams the original into the file through ByteProgress.wrap, which is given
                    // the photo's reported file size and the optional progress.
                    photo.get(PhotoSize.ORIGINAL, ByteProgress.wrap(fout, photo.getFilesize(), progress));
                } finally {
                    fout.close();
                }

                // The link is written only after the stream is closed, so this method never links
                // a file it is still writing.
                notifyFile(outFile);
                Result<Softlink, DSErr> softlinkResult = updateSoftlink(outFile, md5hash);

                return softlinkResult;
            } finally {
                sResourceLocks.unlock(id);
            }
        } catch (IOException | NetworkException | PermissionDeniedException | InterruptedException e) {
            // I/O, network, permission and interrupt failures all become a DSErr tagged with the
            // id; the finally block has already released the lock.
            return Result.err(DSErr.auto(e).setFailedId(id));
        }

    }

    /**
     * The transaction handed to execute supports DSIdRead and DSQuery and reports any other
     * abstraction class as invalid.
     */
    private class DSHRTransaction implements DataSourceTransaction {

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionClass) {
            T impl = null;


            if (abstractionClass == DSIdRead.class) {
                impl = (T) new DSIdRead() {

                    // Resolves the id under its lock, then opens the target and passes it to
                    // responseProvider after the lock is released, so reading runs unlocked. The
                    // stream is closed once the provider returns or throws.
                    @Override
                    public <Response> Result<Response, DSErr> read(Id id, ExceptionalFunction<Result<Response, DSErr>, InputStream, IOException> responseProvider) {
                        try {
                            sResourceLocks.lock(id);

                            Result<Softlink, DSErr> r;
                            try {
                                r = provideSoftlink(id);
                            } finally {
                                sResourceLocks.unlock(id);
                            }

                            if (r.isOk()) {
                                FileInputStream fin = new FileInputStream(r.get().getLocalPath());
                                try {
                                    return responseProvider.apply(fin);
                                } finally {
                                    fin.close();
                                }
                            }

                            // A failed resolution passes its error through unchanged.
                            return Result.castErr(r);
                        } catch (IOException | InterruptedException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    }


                };
            } else if (abstractionClass == DSQuery.class) {

                impl = (T) new DSQuery() {
                    // Declares the eight projections that withEntries fills, two isolation levels,
                    // and lookup by filter id as the only query.
                    @Override
                    public Result<Capabilities, DSErr> getCapabilities() {
                        Capabilities.CapabilitiesBuilder builder = Capabilities.CapabilitiesBuilder.declare();
                        builder.addProjection(Capabilities.Cap.guaranteed(DTId.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTHashMD5.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTVersion.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTRevision.class));
                        builder.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class));

                        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
                        builder.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));

                        builder.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));

                        return Result.ok(builder.create());
                    }

                    // Accepts only a filter-id query and yields at most one entry. A resolved id
                    // gives one DTO; a failed resolution gives an empty iterator rather than an
                    // error, so callers see a missing resource as no rows.
                    @Override
                    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> work) {
                        try {
                            Optional<QueryByFilterId.QueryByFilterIdAccess> optional = Queries.getMaster(QueryByFilterId.class).apply(query);
                            if (!optional.isPresent()) {
                                return Result.err(DSErr.invalidQuery(query));
                            }

                            Id id = optional.get().getId();

                            sResourceLocks.lock(id);

                            Result<Softlink, DSErr> r;
                            try {
                                r = provideSoftlink(id);
                            } finally {
                                sResourceLocks.unlock(id);
                            }

                            List<DTO> all = new ArrayList<DTO>(1);
                            if (r.isOk()) {
                                // The version is the String hashCode of the hash widened to long
                                // and the revision is the hash itself, so both change only with
                                // the hash. Last-modified is read from the resolved file.
                                all.add(DTO.define(getId())
                                        .put(DTId.class, new DTId(id))
                                        .put(DTBlobSize.class, new DTBlobSize(getSize(id)))
                                        .put(DTHashMD5.class, new DTHashMD5(getMD5HashHex(id)))
                                        .put(DTVersion.class, new DTVersion((long) getMD5HashHex(id).hashCode()))
                                        .put(DTLastMod.class, new DTLastMod(r.get().getLocalPath().lastModified()))
                                        .put(DTLocalFile.class, new DTLocalFile(r.get().getLocalPath()))
                                        .put(DTRevision.class, new DTRevision(getMD5HashHex(id)))
                                        .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))

                                        .create());
                            }
                            return work.apply(new DSStatic00PublicDeclarations.ListIterator<>(all));


                        } catch (InterruptedException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    }
                };
            }

            if (impl == null) {
                return Result.err(DSErr.invalidAbstraction(abstractionClass));
            }

            return Result.ok(impl);
        }

        /**
         * Tries a validating link first, then an interruptible storage match with scanAlways, then
         * a CMP download. Callers hold the id lock, so other threads asking for the same id wait
         * through a slow scan or download.
         */
        private Result<Softlink, DSErr> provideSoftlink(Id id) throws InterruptedException {

            Softlink existing = Softlink.open(mAlbumFolder, getMD5HashHex(id));
            if (existing != null && existing.validatesNow(id)) {
                LoggerFactory.getLogger(getClass()).info("reused softlink {} -> {}", id.toDebug(), existing.getLocalPath());
                return Result.ok(existing);

            } else {
                // the local file does not validate
                long size = getSize(id);
                String md5Hex = getMD5HashHex(id);
                // A listing younger than LIFETIME is still reused here, so a file added within
                // that window is not seen and the id goes to download.
                File file = mScanner.matchMD5(size, md5Hex, true, true);
                if (file != null) {
                    return updateSoftlink(file, md5Hex);
                } else {
                    return downloadCMP(id, null);
                }
            }
        }
    }

}
