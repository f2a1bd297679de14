/*
 * Keeps downloadable content (designs, cliparts, backgrounds, layout collections, fonts and design
 * styles) in the resources data source, and fetches over HTTP whatever is not yet stored. A fetch
 * resolves the API URL, builds a GET URL carrying the client's query parameters and streams the
 * response into a temp file under the cache directory. That file is then unpacked as a zip data
 * source and copied into the resources. HTTP status codes are mapped to DSErr by checkCode. Design
 * style metadata is read once on a forked thread during construction and cached in an
 * AtomicReference; callers wait on mDesignStylesSetup before they read or extend that cache. Work
 * on one element is serialized through mLockedIds, keyed by the element's Id, and each method that
 * takes such a lock releases it in a finally block.
 */
package de.brilaro.cewe.resources.dlp;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.Util;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.dlp.UtilDesignStyleDLP;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.ds.onlineassets.DesignElement;
import de.brilaro.ds.onlineassets.DesignElementArticle;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

import std.Collections;
import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.LockSet;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

public class DLCManagerImpl implements DLCManager {
    /**
     * Per-element locks keyed by the element's data source Id. They serialize download, parse and
     * metadata work on one element across threads, while different elements can proceed in
     * parallel.
     */
    LockSet<Id> mLockedIds = LockSet.createLockHashSet();
    /**
     * Cached metadata for every locally present design style. It is null until the forked reader
     * in the constructor stores its result, which is an empty array if reading failed. This
     * object's monitor guards each read-modify-write of the array and is notified once the first
     * value is set.
     */
    private AtomicReference<DesignStyleMeta[]> mDesignStyleMetas = new AtomicReference<>();
    /**
     * Signalled exactly once, from the finally block of the constructor's forked reader, so
     * waiters are released even when reading the metadata threw.
     */
    private SimpleCondition mDesignStylesSetup = new SimpleCondition();
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "dlcManager");

    /**
     * Root folder for staged downloads. Each file format gets its own subfolder (for example
     * "stylesV2" or "fonts"), which holds the temp zips and PNGs.
     */
    File mCacheDir;
    CWResources mResources;
    FontManagerBindings mFontsModule;
    private CWClient mClient;
    /**
     * Base URL of the online assets API. It is taken from the client's alternate link when one is
     * given; otherwise ensureApiUrl fills it lazily on first use. The URL builders read it
     * directly, so they must run after ensureApiUrl has succeeded.
     */
    private String apiURL;


    /**
     * Default asset ids per content type. The constructor seeds these lists, addDefault appends to
     * them and getDefault concatenates them.
     */
    private final List<String> mDefaultDesigns;
    private final List<String> mDefaultCliparts;
    private final List<String> mDefaultLayoutsCollections;
    private final List<String> mDefaultBackgrounds;
    private final List<String> mDefaultDesignStyles;
    private final List<String> mDefaultFontFamilies;

    /**
     * Callback through which a font definition, together with access to the stored resources, is
     * handed to an external font manager.
     */
    public interface FontManagerBindings {
        /**
         * Add font to the custom font manager
         *
         * @param fontDefinition font to add
         * @param resources      resources to access stored fonts
         */
        void addFont(FontsProvider.FontDefinition fontDefinition, CWResources resources);
    }

    /**
     * Stores the collaborators, picks the API URL and forks the metadata reader before the default
     * lists are filled. The reader therefore runs concurrently with the rest of this constructor
     * and with any calls that follow it.
     */
    public DLCManagerImpl(File cacheDir, CWResources resources, FontManagerBindings fontsModule, CWClient client) {
        mCacheDir = cacheDir;
        mResources = resources;
        mFontsModule = fontsModule;
        this.mClient = client;

        // With an alternate link set, ensureApiUrl never has to query
        // DataSourceOnlineAssets.getApiURL.
        if(mClient.getAlternateApiLink() != null){
            apiURL = mClient.getAlternateApiLink();
        }

        // The empty-array start value means a failed read still leaves a non-null cache, so
        // getDesignStyleMetas can never block forever on a reader that threw.
        Forked.fork(() -> {
            DesignStyleMeta[] result = new DesignStyleMeta[0];
            try {
                result = readLocallyPresentDesignStyles();
            } catch (Exception e) {
                Log.e(getClass(), e);
            } finally {
                // The set and the notifyAll happen under the same monitor that getDesignStyleMetas
                // waits on, so a waiter cannot miss the wake-up.
                synchronized (mDesignStyleMetas) {
                    mDesignStyleMetas.set(result);
                    mDesignStyleMetas.notifyAll();
                }
                // The signal comes after the set, so any thread that passes await already finds
                // the array stored.
                mDesignStylesSetup.signal();
            }

        });


        // Design defaults start with five ids. Every other default list starts empty and is filled
        // only through addDefault.
        mDefaultDesigns = Collections.list("0", "54136", "54294", "73330", "96184");
        mDefaultCliparts = Collections.list(); // List of clipart ids
        mDefaultLayoutsCollections = Collections.list(); // List of layout collection ids
        mDefaultBackgrounds = Collections.list(); // List of backgrounds
        mDefaultDesignStyles = Collections.list(); // List of design styles
        mDefaultFontFamilies = Collections.list(); // List of fonts
    }

    /**
     * Takes the local path only when designs/elements/<id> lists at least one entry. An empty or
     * unreadable folder leads to a fresh download. In both cases the work happens inside the
     * returned background task.
     */
    @Override
    public Task<DesignsProvider.DesignDefinition> getDesign(final String elementId) {

        if (!isPresentLocally(elementId, "designs")) {
            return downloadDesign(elementId);
        } else {
            return loadDesignFromWIZ(elementId);
        }
    }

    /**
     * Same choice as getDesign, but based on cliparts/elements/<id>. The task yields the Id of the
     * clipart file rather than a definition.
     */
    @Override
    public Task<Id> getClipart(final String elementId) {
        if (!isPresentLocally(elementId, "cliparts")) {
            return downloadClipart(elementId);
        } else {
            return loadClipartFromWIZ(elementId);
        }
    }

    /**
     * Returns the cached value and/or blocks until available.
     */
    DesignStyleMeta[] getDesignStyleMetas() throws InterruptedException {
        // Returns only after the constructor's reader has finished. The wait loop re-checks under
        // the monitor, so the result is never null.
        mDesignStylesSetup.await();
        synchronized (mDesignStyleMetas) {
            while (mDesignStyleMetas.get() == null) {
                mDesignStyleMetas.wait();
            }
            return mDesignStyleMetas.get();
        }
    }

    /**
     * Returns the parsed style for an element and downloads it first if its folder is missing. For
     * a fresh download it also fetches the previews, writes a meta info file and adds the new meta
     * to the cache. Any failure after the download deletes the whole style folder again, so a
     * half-installed style is never left behind for the next call to treat as present.
     */
    @Override
    public DesignStyleV2 getDesignStyle(final String elementId) throws DLCManagerException, InterruptedException {
        // True only when this call downloaded the style. It decides whether meta info is generated
        // and whether the finally block extends the cache.
        final boolean[] modified = new boolean[]{false};
        DesignStyleMeta retMeta = null;
        DesignElement element = null;
        // The same four-segment Id is built by ensureDesignStylePreviews, readMeta and
        // removeDesignStyle, so all of them lock and touch the same folder.
        Id dstID = Id.create(
                "cw",
                "styleV2",
                "elements",
                elementId);
        mDesignStylesSetup.await(); //getting meta info requires readLocallyPresentDesignStyles() to be complete
        // Holding the element lock for the whole check-download-parse sequence stops two threads
        // from downloading the same style at once.
        mLockedIds.lock(dstID);
        try {
            Interrupt.check();
            // Presence is decided by whether the style folder itself can be fetched. Its contents
            // are not checked here.
            if (!DS.get(mResources.getResources(), dstID).isOk()) {
                // The element's JSON description is fetched before the zip, because its articles,
                // visibility and scores are needed later for the meta file.
                final Result<DesignElement, DSErr> designElement = getDesignElement(elementId);
                if (!designElement.isOk()) {
                    // Interrupts hidden inside a DSErr are turned back into InterruptedException,
                    // so callers see cancellation rather than a DLCManagerException.
                    if (Interrupt.traceContainsInterrupt(designElement.getErr().asException())) {
                        throw new InterruptedException();
                    } else {
                        throw new DLCManagerException(designElement.getErr().asException());
                    }
                }
                element = designElement.get();

                // The zip is staged in the "stylesV2" cache folder and unpacked into the style's
                // own folder.
                Result<String, DSErr> result = downloadToWiz(elementId, Optional.some(dstID.toPath()), "stylesV2");
                if (!result.isOk()) {
                    if (Interrupt.traceContainsInterrupt(result.getErr().asException())) {
                        throw new InterruptedException();
                    } else {
                        throw new DLCManagerException(result.getErr().asException());
                    }
                }

                // A preview failure is only logged. The style is still parsed and returned without
                // the missing previews.
                try {
                    ensureDesignStylePreviews(elementId);
                } catch (DLCManagerException e) {
                    LoggerFactory.getLogger(getClass()).error("Could not ensure previews", e);
                }

                modified[0] = true;
            }

            Interrupt.check();
            DesignStyleV2 styleV2;
            try {
                // Parsing runs in a default-isolation transaction. Any Throwable is wrapped as a
                // DSErr, so the lambda itself never throws.
                Result<DesignStyleV2, DSErr> readResult = DS.executeTransaction(mResources.getResources(), DataSource.IsolationLevel.Default, transaction -> {
                    try {
                        return Result.ok(UtilDesignStyleDLP.parseDesignStyleXML(transaction, dstID));
                    } catch (Throwable e) {
                        return Result.err(DSErr.auto(e));
                    }
                });
                if (readResult.hasErr()) {
                    // The parse error is rethrown as its original cause so that the catch below
                    // deletes the folder and classifies the error as an interrupt or a
                    // DLCManagerException.
                    throw readResult.getErr().getCauseThrowable().asNullable();
                }

                styleV2 = readResult.get();

                if (modified[0]) {
                    Interrupt.check();

                    // generate the meta info;
                    final Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, java.util.List<Id>> ids = collectPreviewIds(dstID);

                    // Preview ids are gathered before the meta file is written, so the meta
                    // records whatever previews ensureDesignStylePreviews managed to store.
                    Interrupt.check();

                    // Article ids arrive as strings and are parsed with Integer.valueOf. A
                    // non-numeric id throws, which takes the undo path below and deletes the
                    // freshly downloaded style.
                    List<Integer> ints = new ArrayList<>();
                    if (element.getArticles() != null) {
                        for (DesignElementArticle ar : element.getArticles()) {
                            ints.add(Integer.valueOf(ar.getId()));
                        }
                    }
                    // The stored score is the sum of both element scores, for example getScore 10
                    // and getCustomScore 5 give 15.
                    retMeta = UtilDesignStyleDLP.writeMetaInfoFile(mResources.getResources(), dstID, styleV2, ids,
                            element.isVisible(), ints, element.getScore() + element.getCustomScore());
                }
            } catch (Throwable ex) {
                //undo everything
                if (DS.get(mResources.getResources(), dstID).isOk()) {
                    DS.delete(mResources.getResources(), dstID);
                }
                // Runs after the folder has been deleted, so cleanup also happens when the failure
                // was an interrupt.
                if (Interrupt.traceContainsInterrupt(ex)) {
                    throw new InterruptedException();
                } else {
                    throw new DLCManagerException(ex);
                }
            }

            // A style that was already present is returned without touching its meta file or the
            // cache.
            return styleV2;
        } finally {
            // The element lock is released before the cache is updated. The cache update only
            // needs the mDesignStyleMetas monitor.
            mLockedIds.unlock(dstID);
            // retMeta stays null when anything failed before writeMetaInfoFile returned, so only
            // fully installed styles reach the cache.
            if (modified[0] && retMeta != null) {
                // synchronize this.mDesignStyleMeta
                synchronized (mDesignStyleMetas) {
                    // The cached array has a fixed length, so it is copied into a list, extended
                    // and swapped in as a new array. The contains check relies on
                    // DesignStyleMeta.equals and keeps a meta from being added twice.
                    ArrayList<DesignStyleMeta> arr = new ArrayList<>(Arrays.asList(getDesignStyleMetas()));
                    if (!arr.contains(retMeta)) {
                        arr.add(retMeta);
                        mDesignStyleMetas.set(arr.toArray(new DesignStyleMeta[arr.size()]));
                    }
                }
            }
        }


    }

    /**
     * Makes sure the style's preview images are stored. If every orientation already has its
     * index-0 preview, nothing happens. Otherwise the element's preview counts are fetched; if
     * every orientation the server offers is already covered, the method returns. Otherwise all
     * offered previews are downloaded, and each cached meta for this element gets the new preview
     * ids and has its meta file rewritten.
     */
    @Override
    public void ensureDesignStylePreviews(String elementId) throws DLCManagerException, InterruptedException {
        Id dstID = Id.create(
                "cw",
                "styleV2",
                "elements",
                elementId);

        mDesignStylesSetup.await(); //getting meta info requires readLocallyPresentDesignStyles() to be complete
        // The same element lock as in getDesignStyle, which calls this method while it already
        // holds that lock.
        mLockedIds.lock(dstID);
        try {
            // Only the fixed three-orientation check is done before any network access. Past this
            // point at least one request is made.
            if (!areAllPreviewsAvailable(dstID)) {
                final Result<DesignElement, DSErr> designElement = getDesignElement(elementId);
                if (!designElement.isOk()) {
                    if (Interrupt.traceContainsInterrupt(designElement.getErr().asException())) {
                        throw new InterruptedException();
                    } else {
                        throw new DLCManagerException(designElement.getErr().asException());
                    }
                }

                // Turns the element's preview count strings into per-orientation counts. A missing
                // orientation counts as zero.
                DesignPreviewInformation previewInfo = new DesignPreviewInformation(designElement.get());
                // For example, with counts portrait 2, landscape 0 and square 1, only the portrait
                // and square index-0 previews must be present for the method to stop here.
                if (areOfferedPreviewsAvailable(dstID, previewInfo)) {
                    return;
                }
                // Downloads every offered preview into the style folder. Failure of an
                // orientation's first preview fails the whole call; failures at later indices are
                // skipped.
                Result<None, DSErr> result = downloadPreviewToWiz(elementId, Optional.some(dstID.toPath()), "stylesV2", previewInfo);
                if (!result.isOk()) {
                    if (Interrupt.traceContainsInterrupt(result.getErr().asException())) {
                        throw new InterruptedException();
                    } else {
                        throw new DLCManagerException(result.getErr().asException());
                    }
                }

                // Preview ids are re-read from storage, so the meta entries list exactly what now
                // exists in the folder.
                final Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, java.util.List<Id>> ids = collectPreviewIds(dstID);

                // synchronize this.mDesignStyleMeta
                synchronized (mDesignStyleMetas) {
                    ArrayList<DesignStyleMeta> arr = new ArrayList<>(Arrays.asList(getDesignStyleMetas()));
                    // Matching metas are changed in place, so the cached array reference itself
                    // stays the same.
                    for (DesignStyleMeta meta : arr) {
                        if (meta.getDesignElementId().equals(elementId)) {
                            meta.setStylePreviews(ids);
                            // The rewritten meta file keeps storage in line with the in-memory
                            // meta just changed.
                            UtilDesignStyleDLP.updateMetaInfoFile(mResources.getResources(), dstID, meta);
                        }
                    }
                }


            }
        } catch (IOException e) {
            // IOException from rewriting the meta file is wrapped like every other failure of this
            // method.
            throw new DLCManagerException(e);
        } finally {
            mLockedIds.unlock(dstID);
        }


    }

    /**
     * True when each of the three orientations has at least one entry whose name contains its
     * index-0 preview marker. If listing fails, the result is false, which leads callers to
     * download.
     */
    private boolean areAllPreviewsAvailable(Id dstID) throws InterruptedException {
        mLockedIds.lock(dstID);
        try {
            List<DataSourceOnlineAssetsTransaction.PreviewOrientation> orientations = getPreviewOrientationsToDownload();

            Result<List<DTO>, DSErr> lpr = DS.list(mResources.getResources(), dstID);
            if (lpr.hasErr()) {
                return false;
            }

            // Counts orientations, not files; the break stops a second match for the same
            // orientation. For example, portrait and landscape found but square missing gives 2,
            // not equal to 3, so false.
            int counter = 0;
            for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : orientations) {
                for (DTO item : lpr.get()) {
                    // File.createTempFile appends a random tail to each preview name, so a
                    // contains test is used instead of an exact name match.
                    if (item.getAbstraction(DTId.class).get().getValue().getLastSegment().contains("preview-" + orientation.toString() + "-0")) {
                        counter++;
                        break;
                    }
                }
            }
            return counter == orientations.size();
        } finally {
            mLockedIds.unlock(dstID);
        }
    }

    /**
     * Unlike areAllPreviewsAvailable, this method skips orientations the server reports a count of
     * zero for. A listing error returns false.
     */
    private boolean areOfferedPreviewsAvailable(Id dstID, DesignPreviewInformation previewInfo) {
        // Only orientations the server offers previews for must have their index-0 preview stored.
        Result<List<DTO>, DSErr> lpr = DS.list(mResources.getResources(), dstID);
        if (lpr.hasErr()) {
            return false;
        }
        for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : previewInfo.getPreviewOrientationsToDownload()) {
            if (previewInfo.getPreviewCountForOrientation(orientation) == 0) {
                continue;
            }
            boolean found = false;
            for (DTO item : lpr.get()) {
                if (item.getAbstraction(DTId.class).get().getValue().getLastSegment().contains("preview-" + orientation.toString() + "-0")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, java.util.List<Id>> collectPreviewIds(Id dstID) throws InterruptedException {
        // groups the locally present preview ids by orientation, each group sorted by id
        mLockedIds.lock(dstID);
        try {
            // The map only gets a key for an orientation that has at least one matching file.
            // Callers get no empty lists for the others.
            Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, List<Id>> ids = new HashMap<>();
            List<DataSourceOnlineAssetsTransaction.PreviewOrientation> orientations = getPreviewOrientationsToDownload();

            Result<List<DTO>, DSErr> lpr = DS.list(mResources.getResources(), dstID);
            if (lpr.isOk()) {
                for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : orientations) {
                    for (DTO item : lpr.get()) {
                        // Unlike the index-0 checks, this match includes every preview index of
                        // the orientation.
                        if (item.getAbstraction(DTId.class).get().getValue().getLastSegment().contains("-preview-" + orientation.toString())) {
                            if (ids.get(orientation) == null) {
                                ids.put(orientation, new ArrayList<>());
                            }
                            ids.get(orientation).add(item.getAbstraction(DTId.class).get().getValue());
                        }
                    }
                }
            }
            for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : orientations) {
                List<Id> idList = ids.get(orientation);
                if (idList != null) {
                    // Sorting is by the Id's string form, so it is lexicographic: a preview with
                    // index 10 sorts before one with index 2, because "-10" is less than "-2".
                    java.util.Collections.sort(idList, (lhs, rhs) -> lhs.toString().compareTo(rhs.toString()));
                }
            }
            return ids;
        } finally {
            mLockedIds.unlock(dstID);
        }
    }

    /**
     * Reads one style's meta info file through the given handle, holding that style's element lock
     * so that it does not race a concurrent download or update.
     */
    DesignStyleMeta readMeta(DSHandle handle, String elementId) throws InterruptedException, IOException {
        Id dstID = Id.create(
                "cw",
                "styleV2",
                "elements",
                elementId);
        mLockedIds.lock(dstID);
        try {
            return UtilDesignStyleDLP.readMetaInfoFile(handle, dstID);
        } finally {
            mLockedIds.unlock(dstID);
        }
    }

    /**
     * Sequentially reads meta information, which may take some time.
     */
    protected DesignStyleMeta[] readLocallyPresentDesignStyles() throws IOException, InterruptedException {
        // Builds the initial cache. A listing error aborts with an IOException, which the
        // constructor turns into an empty array. Only directories are read. A directory whose meta
        // file cannot be read is logged and left out, while an interrupt stops the whole scan.
        final DataSource equipment = mResources.getResources();

        Result<List<DTO>, DSErr> lpr = DS.list(equipment, Id.create("cw", "styleV2", "elements"));
        if (!lpr.isOk()) {
            throw new IOException(lpr.getErr().asException());
        }

        ArrayList<DesignStyleMeta> result = new ArrayList<>(64);
        for (DTO id : lpr.get()) {
            // Checked per entry so that a long scan can be cancelled between directories.
            Interrupt.check();
            if (id.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                // Each directory is locked while its meta is read, so a download of the same style
                // in progress cannot be half-read.
                mLockedIds.lock(id.get(DTId.class).get());
                try {
                    DesignStyleMeta meta = UtilDesignStyleDLP.readMetaInfoFile(equipment, id.get(DTId.class).get());
                    result.add(meta);
                } catch (InterruptedException e) {
                    // Rethrown before the generic catch so that cancellation is not logged and
                    // skipped like an ordinary read error.
                    throw e;
                } catch (Exception e) {
                    Log.e(getClass(), e);
                } finally {
                    mLockedIds.unlock(id.get(DTId.class).get());
                }
            }
        }

        return result.toArray(new DesignStyleMeta[result.size()]);
    }

    @Override
    public DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws InterruptedException {
        // Blocks until the constructor's scan has finished, then returns the cache, which includes
        // styles added by later getDesignStyle calls.
        return getDesignStyleMetas();
    }

    /**
     * Names of the style directories, read straight from storage rather than from the metadata
     * cache, so it also lists folders whose meta could not be read.
     */
    List<String> getLocallyPresentDesignStyles() {
        Id accessor = Id.create("cw", "styleV2", "elements");
        List<String> strings = new ArrayList<>();
        for (DTO id : DS.list(mResources.getResources(), accessor).get()) {
            if (id.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                strings.add(id.get(DTId.class).get().getLastSegment());
            }
        }
        return strings;
    }

    /**
     * Backgrounds are stored flat under "backgrounds", and presence is decided by an exact name
     * match there, not by a per-element folder.
     */
    @Override
    public Task<Id> getBackground(final String name) {
        if (!isBackgroundPresentLocally(name)) {
            return downloadBackground(name);
        } else {
            return loadBackgroundFromWIZ(name);
        }
    }

    /**
     * The marker is a fixed-name child of the element's Id. Because it lives inside the element
     * folder, deleting the folder removes the marker too.
     */
    private Id okayMark(Id id) {
        return Id.createChild(id, "______OK_____");
    }

    /**
     * Normally, we install a mark file at the end of the file download and extraction process. This mark is read
     * on subsequent download requests and effectively disables them.
     */
    private void markOkay(Id id) throws IOException {
        // Writes an empty blob as the marker. Any failure, including an assertion failure of the
        // write result, is rethrown as an IOException so that the caller's cleanup path runs.
        try {
            DS.write(mResources.getResources(), okayMark(id), outputStream -> Result.none()).assertOk();
        }catch (Throwable t){
            throw new IOException(t);
        }
    }

    /**
     * Returns true, if the mark file is installed at the given customer media id
     */
    private boolean isOkay(Id id) {
        return DS.get(mResources.getResources(), okayMark(id)).isOk();
    }

    /**
     * Returns the layout collection's Id and downloads and extracts it first unless the completion
     * marker is already in place. The marker is written only after extraction succeeded, so a
     * collection interrupted mid-download is deleted and fetched again on the next call.
     */
    @Override
    public Id getLayoutCollection(final String elementId) throws DLCManagerException, InterruptedException {

        Id id = Id.create("cw", "layoutCollections", "elements", elementId);

        mLockedIds.lock(id);
        try {

            if(isOkay(id)){
                //we expect a normal result if the mark is installed
                return id;
            }else{
                DS.delete(mResources.getResources(), id); //does not matter if it succeeds or not
            }

            // Any failure from the download, the extraction or the marker write removes the whole
            // folder, so no partial collection remains without a marker.
            try {
                Id downloadId = downloadLayoutCollection(elementId);
                markOkay(id);
                return downloadId;
            }catch(Throwable t){
                DS.delete(mResources.getResources(), id);
                throw new DLCManagerException(t);
            }
        } finally {
            mLockedIds.unlock(id);
        }


    }

    /**
     * Lists directory names under layoutCollections/elements, whether or not their completion
     * marker exists.
     */
    List<String> getLocallyPresentLayoutCollections() {
        Id accessor = Id.create("cw", "layoutCollections", "elements");
        List<String> strings = new ArrayList<>();
        for (DTO id : DS.list(mResources.getResources(), accessor).get()) {
            if (id.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                strings.add(id.get(DTId.class).get().getLastSegment());
            }
        }
        return strings;
    }

    @Override
    public Task<None> ensureFont(String fontName) {

        // Delegates with checkRedownload set to true.
        return ensureFont(fontName, true);

    }

    /**
     * Returns an already completed task when fonts/<fontName> lists any entry. Otherwise a
     * background task resolves the font's family name, downloads its zip into the cache and
     * unpacks it into fonts/<fontName>.
     */
    @Override
    public Task<None> ensureFont(String fontName, boolean checkRedownload) {
        // only load the font if it was not loaded yet
        boolean download = !isFontPresentLocally(fontName);

        if (!download) {
            return Task.create(Result.none());
        }

        // The callback runs inside the HTTP response handler and only for a 200 response, so it
        // receives the response body stream.
        return Task.create(Exec.inBackground(),
                () -> downloadMissingFont(fontName, new ExceptionalFunction<Result<None, DSErr>, InputStream, IOException>() {
                    @Override
                    public Result<None, DSErr> apply(InputStream is) throws IOException {

                        if (!download) {
                            return Result.none();
                        }

                        // store the downloaded archive before it is extracted into the resources
                        File folder = new File(mCacheDir, "fonts");
                        try {
                            Files.mkdirs(folder);
                        } catch (Files.AccessDeniedException ex) {
                            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, ex));
                        }
                        // The temp file is created per download, so concurrent downloads of the
                        // same font do not share a file.
                        File tmpFile = File.createTempFile("tmp" + fontName, ".zip", folder);
                        Util.transfer(is, tmpFile);

                        // The destination uses the requested font name, not the family name
                        // resolved for the download URL, so isFontPresentLocally finds it under
                        // the same name next time.
                        Result<List<String>, DSErr> unzipResult = DLCManagerImpl.this.unzipFont(tmpFile, Path.create("fonts", fontName), fontName);
                        // The temp zip is deleted whether or not unpacking succeeded.
                        tmpFile.delete();

                        if (unzipResult.hasErr()) {
                            return Result.err(unzipResult.getErr());
                        }
                        return Result.none();
                    }
                }));
    }

    /**
     * Immediately returns a task which downloads the design in the background.
     */
    private Task<DesignsProvider.DesignDefinition> downloadDesign(final String elementId) {
        // The design is unpacked straight into designs/elements/<id>. The returned definition uses
        // the first listed file name as its design id, a supported product of 0, and the element
        // id parsed as an int, which requires a numeric elementId.
        final Optional<Path> dstPath = Path.parse("designs/elements/" + elementId);

        return Task.create(Exec.inBackground(), () -> {

            Result<String, DSErr> result = downloadToWiz(elementId, dstPath, "onlineDesigns");
            if (!result.hasErr()) {
                return Result.ok(new OnlineDesignDefinition(dstPath.get(), result.get(), 0, Integer.valueOf(elementId)));
            }
            return Result.err(result.getErr());

        });
    }


    /**
     * Downloads the layout collection, extracts its layouts and returns the id of the collection.
     */
    private Id downloadLayoutCollection(final String elementId) throws DLCManagerException {

        // The same folder is used both as the unzip target and, as an Id built from the path with
        // a trailing slash, as source and destination for layout extraction.
        Optional<Path> dstPath = Path.parse("layoutCollections/elements/" + elementId);
        Id customerMediaId = Path.parse("layoutCollections/elements/" + elementId + "/").get().toId("cw");

        // The zip is staged in the "layoutpacks" cache folder.
        Result<String, DSErr> result = downloadToWiz(elementId, dstPath, "layoutpacks");

        if (result.hasErr()) {
            throw new DLCManagerException(result.getErr().asException());
        } else {
            try {
                // extract the layouts
                LayoutCollectionUtil.extractLayouts(mResources.getResources(), customerMediaId, mResources.getResources(), customerMediaId);
            } catch (LayoutCollectionUtil.ExtractionException e) {
                throw new DLCManagerException(e);
            }
        }
        return customerMediaId;
    }

    /**
     * Immediately returns a task which downloads the clipart in the background.
     */
    private Task<Id> downloadClipart(final String elementId) {
        // The task's result is the Id of the first entry listed in the clipart's folder after
        // unpacking.
        final Optional<Path> dstPath = Path.parse("cliparts/elements/" + elementId);

        return Task.create(Exec.inBackground(), () -> {
            Result<String, DSErr> result = downloadToWiz(elementId, dstPath, "cliparts");
            if (!result.hasErr()) {
                return Result.ok(Path.parse("cliparts" + "/" + "elements" + "/" + elementId + "/" + result.get())
                        .get().toId("cw"));
            }
            return Result.err(result.getErr());

        });
    }

    /**
     * Immediately returns a task which downloads the background in the background.
     */
    private Task<Id> downloadBackground(final String name) {
        // Backgrounds are unpacked into the shared "backgrounds" folder, and the result Id is
        // built from the name unzipBackground returns.
        final Optional<Path> dstPath = Path.parse("backgrounds");

        return Task.create(Exec.inBackground(), () -> {
            Result<String, DSErr> result = downloadToWiz(name, dstPath, "backgrounds");
            if (!result.hasErr()) {
                return Result.ok(Path.parse("backgrounds" + "/" + result.get()).get().toId("cw"));
            }
            return Result.err(result.getErr());

        });
    }

    /**
     * If the result is ok, the return value is the result of the unzip method
     */
    @Nonnull
    private Result<String, DSErr> downloadToWiz(final String elementId, Optional<Path> dstPath, String fileFormat) {

        // Stages the element's zip in the cache folder for fileFormat, unpacks it into dstPath and
        // removes the temp file on both the success and the failure branch. dstPath must be
        // present, because it is unwrapped with get(). On success the value is the name returned
        // by unzip.
        File folder = new File(mCacheDir, fileFormat);
        try {
            Files.mkdirs(folder);
        } catch (Files.AccessDeniedException ex) {
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, ex));
        }

        final File tmpFile;
        try {
            tmpFile = File.createTempFile("tmp" + elementId, ".zip", folder);
        } catch (IOException ex) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, ex));
        }

        // The callback copies the response stream into the temp file. It only runs for a 200
        // response, so other codes leave the file unused and produce an error instead.
        Result<File, DSErr> downloadResult = downloadZip(elementId, is -> {
            Util.transfer(is, tmpFile);
            return Result.ok(tmpFile);
        });
        if (!downloadResult.hasErr()) {
            Result<String, DSErr> unzipResult = unzip(tmpFile, dstPath.get(), elementId, fileFormat);
            tmpFile.delete();
            return unzipResult;
        } else {
            tmpFile.delete();
            return Result.err(downloadResult.getErr());
        }
    }

    /**
     * Downloads each preview the server offers, orientation by orientation and index by index,
     * into temp PNGs, then copies them into dstPath. Failure of index 0 aborts the whole call,
     * while a failure at a later index only drops that file. For example, with a portrait count of
     * 3 and index 1 failing, files 0 and 2 are copied. A null previewInfo returns none without any
     * request.
     */
    private Result<None, DSErr> downloadPreviewToWiz(final String elementId, Optional<Path> dstPath, String fileFormat, DesignPreviewInformation previewInfo) {
        if (previewInfo != null) {

            File folder = new File(mCacheDir, fileFormat);
            try {
                Files.mkdirs(folder);
            } catch (Files.AccessDeniedException ex) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, ex));
            }

            final List<DataSourceOnlineAssetsTransaction.PreviewOrientation> orientations = previewInfo.getPreviewOrientationsToDownload();

            final List<File> files = new ArrayList<>();
            for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : orientations) {
                int previewCount = previewInfo.getPreviewCountForOrientation(orientation);
                for (int i = 0; i < previewCount; i++) {
                    final File tmpFile;
                    try {
                        tmpFile = File.createTempFile("temp" + elementId + "-preview-" + orientation.toString() + "-" + i, ".png", folder);
                        files.add(tmpFile);
                    } catch (IOException ex) {
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, ex));
                    }
                    Result<File, DSErr> downloadResult = downloadPreview(elementId, orientation, i, is -> {
                        Util.transfer(is, tmpFile);
                        return Result.ok(tmpFile);
                    });
                    if (downloadResult.hasErr() && i == 0) {
                        return Result.err(downloadResult.getErr());
                    } else if (downloadResult.hasErr()) {
                        files.remove(tmpFile);
                    }
                }
            }
            return copyPreviewsToDst(files, dstPath.get());
        }
        return Result.none();
    }

    /**
     * A new list on each call, always in the order portrait, landscape, square. Every preview
     * check and count walks the orientations in this order.
     */
    private List<DataSourceOnlineAssetsTransaction.PreviewOrientation> getPreviewOrientationsToDownload() {
        List<DataSourceOnlineAssetsTransaction.PreviewOrientation> ret = new ArrayList<>();
        ret.add(DataSourceOnlineAssetsTransaction.PreviewOrientation.PORTRAIT);
        ret.add(DataSourceOnlineAssetsTransaction.PreviewOrientation.LANDSCAPE);
        ret.add(DataSourceOnlineAssetsTransaction.PreviewOrientation.SQUARE);
        return ret;
    }

    /**
     * Backgrounds need the special unpacking that keeps only JPG files, while every other format
     * copies the zip's folder as is. Any unzip error is logged, then returned as a ChannelError.
     */
    private Result<String, DSErr> unzip(File zipFile, Path dstPath, String elementId, String fileFormat) {
        Result<String, DSErr> unzipResult;

        if (fileFormat.equals("backgrounds")) {
            unzipResult = unzipBackground(zipFile, dstPath, elementId).logErr();
        } else {
            unzipResult = unzipGeneral(zipFile, dstPath, elementId).logErr();
        }

        if (unzipResult.isOk()) {
            LoggerFactory.getLogger(getClass()).info("Unzip successful for: " + dstPath);
            return unzipResult;
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new UnknownHostException()));
        }
    }


    /**
     * Chosen by getDesign only after the folder was seen with at least one entry. The first listed
     * file name becomes the design id, as in downloadDesign.
     */
    private Task<DesignsProvider.DesignDefinition> loadDesignFromWIZ(final String elementId) {
        return Task.create(Exec.inBackground(), () -> {
            Optional<Path> path = Path.parse("designs/elements/" + elementId);
            Result<List<DTO>, DSErr> list = DS.list(mResources.getResources(), path.get());
            if (list.isOk()) {
                DTO dto = list.get().get(0);
                return Result.ok(new OnlineDesignDefinition(path.get(), dto.get(DTId.class).get().getLastSegment(), 0, Integer.valueOf(elementId)));
            } else {
                return Result.err(list.getErr());
            }
        });
    }


    /**
     * Returns the Id of the first entry in the clipart's folder, matching what downloadClipart
     * returns after a download.
     */
    private Task<Id> loadClipartFromWIZ(final String elementId) {
        return Task.create(Exec.inBackground(), () -> {
            Optional<Path> path = Path.parse("cliparts/elements/" + elementId);
            Result<List<DTO>, DSErr> list = DS.list(mResources.getResources(), path.get());
            if (list.isOk()) {
                DTO dto = list.get().get(0);
                return Result.ok(dto.get(DTId.class).get());
            } else {
                return Result.err(list.getErr());
            }
        });
    }

    /**
     * Scans "backgrounds" for an entry whose last segment equals the name and reports
     * ResourceNotFound if none matches.
     */
    private Task<Id> loadBackgroundFromWIZ(final String name) {
        return Task.create(Exec.inBackground(), () -> {
            Optional<Path> path = Path.parse("backgrounds");
            Result<List<DTO>, DSErr> list = DS.list(mResources.getResources(), path.get());
            if (list.isOk()) {
                for (DTO dto : list.get()) {
                    if (dto.get(DTId.class).get().getLastSegment().equals(name)) {
                        return Result.ok(dto.get(DTId.class).get());
                    }
                }
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            } else {
                return Result.err(list.getErr());
            }
        });
    }


    /**
     * A font counts as present only when its folder exists and holds at least one file.
     */
    private boolean isFontPresentLocally(String fontName) {
        Path path = Path.create("fonts", fontName);
        Result<List<DTO>, DSErr> dirsResult = DS.list(mResources.getResources(), path);
        return dirsResult.isOk() && dirsResult.get().size() > 0;
    }

    /**
     * Unlike the other local listings, this keeps entries that are not directories, because
     * backgrounds are stored as single blobs under "backgrounds".
     */
    List<String> getLocallyPresentBackgrounds() {
        Id accessor = Path.create("backgrounds").toId("cw");
        List<String> strings = new ArrayList<>();
        for (DTO id : DS.list(mResources.getResources(), accessor).get()) {
            if (id.get(DTEntryType.class).get() != DTEntryType.EntryType.Directory) {
                strings.add(id.get(DTId.class).get().getLastSegment());
            }
        }
        return strings;
    }

    /**
     * A listing error counts as absent, which makes getBackground try a download.
     */
    private boolean isBackgroundPresentLocally(String name) {
        Path path = Path.create("backgrounds");
        Result<List<DTO>, DSErr> dirsResult = DS.list(mResources.getResources(), path);
        if (dirsResult.isOk()) {
            for (DTO dto : dirsResult.get()) {
                if (dto.get(DTId.class).get().getLastSegment().equals(name)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Concatenates the local names of the requested types in a fixed order (fonts, cliparts,
     * designs, design styles, backgrounds, layout collections) with no type marker. A type passed
     * twice is still listed once. The elapsed time is logged in finally, even when a listing
     * throws.
     */
    @Override
    public List<String> getAvailable(DLCType... types) {
        long t0 = System.currentTimeMillis();
        try {
            List<String> ret = new ArrayList<>();

            List<DLCType> dlcTypes = Arrays.asList(types);

            if (dlcTypes.contains(DLCType.FONT)) {
                ret.addAll(getLocallyPresentFonts());
            }

            if (dlcTypes.contains(DLCType.CLIPART)) {
                ret.addAll(getLocallyPresentClipart());
            }

            if (dlcTypes.contains(DLCType.DESIGN)) {
                ret.addAll(getLocallyPresentDesigns());
            }

            if (dlcTypes.contains(DLCType.DESIGN_STYLE)) {
                ret.addAll(getLocallyPresentDesignStyles());
            }

            if (dlcTypes.contains(DLCType.BACKGROUND)) {
                ret.addAll(getLocallyPresentBackgrounds());
            }

            if (dlcTypes.contains(DLCType.LAYOUT_COLLECTION)) {
                ret.addAll(getLocallyPresentLayoutCollections());
            }

            return ret;
        } finally {
            long t1 = System.currentTimeMillis();
            Log.d(getClass(), "getAvailable() took " + (t1 - t0));
        }
    }

    /**
     * Appends the given ids to that type's default list. Duplicates are kept, and an unhandled
     * type is silently ignored.
     */
    @Override
    public void addDefault(final DLCType type, final List<String> assets) {
        switch (type) {
            case FONT:
                mDefaultFontFamilies.addAll(assets);
                break;
            case CLIPART:
                mDefaultCliparts.addAll(assets);
                break;
            case DESIGN:
                mDefaultDesigns.addAll(assets);
                break;
            case DESIGN_STYLE:
                mDefaultDesignStyles.addAll(assets);
                break;
            case BACKGROUND:
                mDefaultBackgrounds.addAll(assets);
                break;
            case LAYOUT_COLLECTION:
                mDefaultLayoutsCollections.addAll(assets);
                break;
            default:
                break;
        }
    }

    /**
     * Concatenates defaults in the order fonts, cliparts, designs, layout collections,
     * backgrounds, design styles, which differs from the order used by getAvailable.
     */
    @Override
    public List<String> getDefault(final DLCType... types) {
        List<String> ret = new ArrayList<>();

        List<DLCType> dlcTypes = Arrays.asList(types);

        if (dlcTypes.contains(DLCType.FONT)) {
            ret.addAll(mDefaultFontFamilies);
        }

        if (dlcTypes.contains(DLCType.CLIPART)) {
            ret.addAll(mDefaultCliparts);
        }

        if (dlcTypes.contains(DLCType.DESIGN)) {
            ret.addAll(mDefaultDesigns);
        }

        if (dlcTypes.contains(DLCType.LAYOUT_COLLECTION)) {
            ret.addAll(mDefaultLayoutsCollections);
        }

        if (dlcTypes.contains(DLCType.BACKGROUND)) {
            ret.addAll(mDefaultBackgrounds);
        }

        if (dlcTypes.contains(DLCType.DESIGN_STYLE)) {
            ret.addAll(mDefaultDesignStyles);
        }

        return ret;
    }

    /**
     * Lists the font folder names. A listing error becomes a RuntimeException, which getAvailable
     * passes on to its caller.
     */
    private List<String> getLocallyPresentFonts() {
        final Path path = Path.create("fonts");
        final Result<List<DTO>, DSErr> dirsResult = DS.list(mResources.getResources(), path);
        if (dirsResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", dirsResult.getErr().asException());
        }

        final ArrayList<String> fontNames = new ArrayList<>(64);
        for (DTO dirEntry : dirsResult.get()) {
            // A missing entry-type abstraction yields null, which fails the equals check, so such
            // entries are skipped.
            if (DTEntryType.EntryType.Directory.equals(dirEntry.get(DTEntryType.class, null))) {
                fontNames.add(dirEntry.get(DTPath.class, null).getName());
            }
        }
        return fontNames;
    }

    /**
     * Same scheme as the font listing, for folders under cliparts/elements.
     */
    private List<String> getLocallyPresentClipart() {
        final Path path = Path.parse("/cliparts/elements/").get();
        final Result<List<DTO>, DSErr> dirsResult = DS.list(mResources.getResources(), path);
        if (dirsResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", dirsResult.getErr().asException());
        }

        final ArrayList<String> cliparIds = new ArrayList<>(64);
        for (DTO dirEntry : dirsResult.get()) {
            if (DTEntryType.EntryType.Directory.equals(dirEntry.get(DTEntryType.class, null))) {
                cliparIds.add(dirEntry.get(DTPath.class, null).getName());
            }
        }
        return cliparIds;
    }

    /**
     * Deletes the style's whole folder, including its meta and previews, and returns the delete
     * result unchanged.
     */
    @Override
    public Result<None, DSErr> removeDesignStyle(final String elementId) {
        Id id = Id.create("cw", "styleV2", "elements", elementId);
        return DS.delete(mResources.getResources(), id);
    }

    /**
     * Removes the single background blob with this name.
     */
    @Override
    public Result<None, DSErr> removeBackground(final String name) {
        Path path = Path.create("backgrounds", name);
        return DS.delete(mResources.getResources(), path);
    }

    /**
     * Deleting the folder also removes its completion marker, so the next getLayoutCollection
     * downloads the collection again.
     */
    @Override
    public Result<None, DSErr> removeLayoutCollection(final String elementId) {
        Id id = Id.create("cw", "layoutCollections", "elements", elementId);
        return DS.delete(mResources.getResources(), id);
    }

    /**
     * Deleting fonts/<fontName> makes isFontPresentLocally false, so ensureFont downloads the font
     * again.
     */
    @Override
    public Result<None, DSErr> removeFont(final String fontName) {
        Path path = Path.create("fonts", fontName);
        return DS.delete(mResources.getResources(), path);
    }

    @Override
    public Result<None, DSErr> removeClipart(String elementId) {
        Path path = Path.parse("/cliparts/elements/" + elementId).get();
        return DS.delete(mResources.getResources(), path);
    }

    /**
     * Same scheme as the font listing, for folders under designs/elements.
     */
    private List<String> getLocallyPresentDesigns() {
        final Path path = Path.parse("/designs/elements/").get();
        final Result<List<DTO>, DSErr> dirsResult = DS.list(mResources.getResources(), path);
        if (dirsResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", dirsResult.getErr().asException());
        }

        final ArrayList<String> fontNames = new ArrayList<>(64);
        for (DTO dirEntry : dirsResult.get()) {
            if (DTEntryType.EntryType.Directory.equals(dirEntry.get(DTEntryType.class, null))) {
                fontNames.add(dirEntry.get(DTPath.class, null).getName());
            }
        }
        return fontNames;
    }

    @Override
    public Result<None, DSErr> removeDesign(String elementId) {
        Path path = Path.parse("/designs/elements/" + elementId).get();
        return DS.delete(mResources.getResources(), path);
    }

    @Override
    public void compact() {
        // Only WIZ-backed resources can be compacted. Truncpacking runs only when the
        // fragmentation score is exactly 1f, and an IOException becomes a Panic.
        if (mResources.getResources() instanceof WIZDataSource) {
            WIZDataSource ds = mResources.getResources();
            try {
                if (ds.getWiz().getFragmentation().getScore() == 1f) {
                    LoggerFactory.getLogger(getClass()).info("truncpacking resources...");
                    ds.getWiz().truncpack();
                    LoggerFactory.getLogger(getClass()).info("... resource compaction complete");
                }
            } catch (IOException e) {
                throw new Panic(e);
            }
        }
    }

    /**
     * Both a listing error and an empty folder count as absent, so the caller downloads.
     */
    private boolean isPresentLocally(String elementId, String format) {
        final Optional<Path> dstPath = Path.parse(format + "/elements/" + elementId);

        Result<List<DTO>, DSErr> result = DS.list(mResources.getResources(), dstPath.get());
        return result.isOk() && result.get().size() > 0;

    }


    /**
     * Opens the zip as a read-only data source rooted at elementId and copies its elementId folder
     * into dstPath. The result is the last segment of the first entry then listed in dstPath. For
     * example, a zip holding <id>/a.xml unpacked to designs/elements/<id> gives "a.xml" if it is
     * listed first.
     */
    private Result<String, DSErr> unzipGeneral(File zipFile, Path dstPath, String elementId) {
        try {
            DSZipFileRead zipEquipment = new DSZipFileRead(elementId, zipFile);
            Result<Long, DSErr> copyResult = DS.copyDirectory(zipEquipment, Path.create(elementId), mResources.getResources(), dstPath, null);
            if (copyResult.isOk()) {
                Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), dstPath);
                if (listResult.isOk()) {
                    return Result.ok(listResult.get().get(0).getAbstraction(DTId.class).get().getValue().getLastSegment());
                } else {
                    return Result.err(listResult.getErr());
                }
            } else {
                return Result.err(copyResult.getErr());
            }
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }


    /**
     * The destination folder must already exist, otherwise its lookup error is returned. Each file
     * is written under its own temp name, and the first failed write stops the loop with earlier
     * copies left in place.
     */
    private Result<None, DSErr> copyPreviewsToDst(List<File> previews, Path dstPath) {
        Result<DTO, DSErr> getResult = DS.get(mResources.getResources(), dstPath);
        if (getResult.isOk()) {
            if (!previews.isEmpty()) {
                for (int i = 0; i < previews.size(); i++) {
                    Result<Long, DSErr> copyResult;
                    try {
                        copyResult = DS.write(mResources.getResources(), Path.createChild(dstPath, previews.get(i).getName()), new FileInputStream(previews.get(i)));

                    } catch (FileNotFoundException e) {

                        return Result.err(DSErr.auto(e));
                    }
                    if (copyResult.hasErr()) {
                        return Result.err(copyResult.getErr());
                    }
                }
            }
        } else {
            return Result.err(getResult.getErr());
        }

        return Result.none();
    }

    /**
     * Copies only files whose extension ends in "jpg", found under <elementId>/<elementId> in the
     * zip, into "backgrounds". Each file is named after its parent folder, so a zip entry
     * <id>/<id>/pic.jpg is stored as backgrounds/<id>. Success requires an entry named exactly
     * elementId to exist afterwards.
     */
    private Result<String, DSErr> unzipBackground(File zipFile, Path dstPath, String elementId) {
        try {
            DSZipFileRead srcEquipment = new DSZipFileRead(elementId, zipFile);
            DataSource workingSet = mResources.getResources();
            // Nested executes give one operation on the zip and one on the resources. The first
            // failed blob copy ends both with its error.
            Result<Long, DSErr> copyResult = srcEquipment.execute(DataSource.IsolationLevel.Default, src ->
                    workingSet.execute(DataSource.IsolationLevel.Default, dst -> {
                        Result<List<DTO>, DSErr> resList = DS.list(srcEquipment, Path.create(elementId, elementId));
                        long count = 0;
                        if (resList.isOk()) {
                            for (DTO dto : resList.get()) {
                                Path srcPath = dto.getAbstraction(DTPath.class).get().getValue();
                                String srcFileName = srcPath.getSegment(srcPath.getSegmentCount() - 1);
                                final String suffix;
                                if (srcFileName.contains(".")) {
                                    suffix = srcFileName.substring(srcFileName.lastIndexOf('.'));
                                } else {
                                    suffix = "";
                                }

                                // The match is case-sensitive, so entries ending in .JPG or .jpeg
                                // are not copied.
                                if(suffix.endsWith("jpg")) {
                                    Result<Long, DSErr> copyItem = DS.copyBlob(src, srcPath, dst, Path.create("backgrounds", srcPath.getSegment(srcPath.getSegmentCount() - 2)));
                                    if (copyItem.hasErr()) {
                                        return Result.err(copyItem.getErr());
                                    }
                                    count += copyItem.get();
                                }
                            }
                        }
                        return Result.ok(count);
                    }));
            if (copyResult.isOk()) {
                Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), dstPath);
                if (listResult.isOk()) {
                    for (DTO dto : listResult.get()) {
                        if (dto.get(DTId.class).get().getLastSegment().equals(elementId)) {
                            return Result.ok(dto.get(DTId.class).get().getLastSegment());
                        }
                    }
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                } else {
                    return Result.err(listResult.getErr());
                }
            } else {
                return Result.err(copyResult.getErr());
            }
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }


    /**
     * Copies each file under the zip's "fonts" folder into fonts/<fontFamily>, renamed to <weight
     * value>_<slant value><extension>, so that a style can be looked up from its file name. On
     * success it returns the file names now present in dstPath.
     */
    final Result<List<String>, DSErr> unzipFont(File zipFile, Path dstPath, String fontFamily) {
        try {
            DSZipFileRead zipEquipment = new DSZipFileRead(fontFamily, zipFile);
            DataSource workingSet = mResources.getResources();


            Result<List<DTO>, DSErr> copyResult = zipEquipment.execute(DataSource.IsolationLevel.Default, src ->
                    workingSet.execute(DataSource.IsolationLevel.Default, dst -> {
                        Result<List<DTO>, DSErr> resList = DS.list(src, Path.create("fonts"));
                        if (resList.isOk()) {
                            for (DTO dto : resList.get()) {
                                Path srcPath = dto.getAbstraction(DTPath.class).get().getValue();
                                String srcFileName = srcPath.getSegment(srcPath.getSegmentCount() - 1);
                                // Holds the file's extension including the dot, for example
                                // ".ttf", or an empty string when the name has no dot.
                                final String prefix;
                                if (srcFileName.contains(".")) {
                                    prefix = srcFileName.substring(srcFileName.lastIndexOf('.'));
                                } else {
                                    prefix = "";
                                }

                                // weight
                                final FontStyle.Weight weight;
                                final FontStyle.Slant slant;
                                // Combined styles are checked before their plain forms. For
                                // example, "x-mediumitalic.ttf" does not contain "-italic" (the
                                // hyphen stands before "medium"), so it reaches the medium-italic
                                // branch. Names matching no suffix become normal weight, upright.
                                if (srcPath.getSegment(srcPath.getSegmentCount() - 1).toLowerCase().contains("-bolditalic")) {
                                    weight = FontStyle.Weight.BOLD_WEIGHT;
                                    slant = FontStyle.Slant.ITALIC_SLANT;
                                } else if (srcPath.getSegment(srcPath.getSegmentCount() - 1).toLowerCase().contains("-bold")) {
                                    weight = FontStyle.Weight.BOLD_WEIGHT;
                                    slant = FontStyle.Slant.UPRIGHT_SLANT;
                                } else if (srcPath.getSegment(srcPath.getSegmentCount() - 1).toLowerCase().contains("-italic")) {
                                    weight = FontStyle.Weight.NORMAL_WEIGHT;
                                    slant = FontStyle.Slant.ITALIC_SLANT;
                                } else if (srcPath.getSegment(srcPath.getSegmentCount() - 1).toLowerCase().contains("-mediumitalic")) {
                                    weight = FontStyle.Weight.MEDIUM_WEIGHT;
                                    slant = FontStyle.Slant.ITALIC_SLANT;
                                } else if (srcPath.getSegment(srcPath.getSegmentCount() - 1).toLowerCase().contains("-medium")) {
                                    weight = FontStyle.Weight.MEDIUM_WEIGHT;
                                    slant = FontStyle.Slant.UPRIGHT_SLANT;
                                } else {
                                    slant = FontStyle.Slant.UPRIGHT_SLANT;
                                    weight = FontStyle.Weight.NORMAL_WEIGHT;
                                }

                                // Two source files that map to the same weight and slant get the
                                // same destination name.
                                Result<Long, DSErr> copyItem = DS.copyBlob(src, srcPath, dst, Path.create("fonts", fontFamily, weight.getValue() + "_" + slant.getValue() + prefix));
                                if (copyItem.hasErr()) {
                                    return Result.err(copyItem.getErr());
                                }
                            }
                        }
                        // The listing result is returned, so a zip without a "fonts" folder
                        // produces its listing error instead of an empty success.
                        return resList;
                    }));
            if (copyResult.isOk()) {
                Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), dstPath);
                if (listResult.isOk()) {
                    List<String> files = new ArrayList<>();
                    for (DTO dto : listResult.get()) {
                        files.add(dto.get(DTPath.class).get().getSegment(dto.get(DTPath.class).get().getSegmentCount() - 1));
                    }
                    return Result.ok(files);
                } else {
                    return Result.err(listResult.getErr());
                }
            } else {
                return Result.err(copyResult.getErr());
            }
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * Builds <api>/designElements/<id>.zip with the client's id, version, language and key account
     * as query parameters. apiURL must already be resolved.
     */
    private URLBuilder getZipURL(String elementId) {
        return new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(elementId + ".zip")
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());
    }

    /**
     * Resolves the API URL once and caches it in apiURL. A lookup failure is returned as is and
     * leaves apiURL null, so the next call tries again.
     */
    private Result<String, DSErr> ensureApiUrl() {
        if (apiURL == null) {
            Result<String, DSErr> res = DataSourceOnlineAssets.getApiURL();
            if (res.isOk()) {
                apiURL = res.get();
            } else {
                return res;
            }
        }
        return Result.ok(apiURL);
    }

    /**
     * Fetches the element's JSON description from <api>/designElements/<id> with the client query
     * parameters and wraps it as a DesignElement. An empty body yields an element built from an
     * empty JSON object.
     */
    private Result<DesignElement, DSErr> getDesignElement(String designElementId) {
        Result<String, DSErr> err = ensureApiUrl();
        if (err.hasErr()) {
            return Result.err(err.getErr());
        }

        URLBuilder urlb = new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(designElementId)
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());

        HTTPRequest request = new HTTPRequestBuilder().setURL(urlb)
                .setMethod("GET")
                .prepare();
        Result<JSONObject, DSErr> res = handleJSONObject(request);
        if (!res.isOk()) {
            return Result.err(res.getErr());
        } else {
            return Result.ok(new DesignElement(res.get()));
        }
    }

    /**
     * The file name combines the element id, the lowercased enum name and the index, for example
     * element 123, PORTRAIT, 0 gives "123-preview-portrait-0-1000.png".
     */
    private URLBuilder getPreviewURL(String elementId, DataSourceOnlineAssetsTransaction.PreviewOrientation orientationTag, int number) {
        URLBuilder urlb = new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(elementId + "-preview-" + orientationTag.name().toLowerCase() + "-" + number + "-1000.png")
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());
        return urlb;
    }

    /**
     * Spaces are replaced by %20 before the name is added as a path segment. For example "My Font"
     * becomes "My%20Font.ttf.zip" for the download URL and "My%20Font" for the family lookup.
     */
    private URLBuilder getFontURL(String fontName, boolean download) {
        String name = fontName.replaceAll(" ", "%20");

        if (download) {
            URLBuilder urlb = new URLBuilder(apiURL)
                    .addPath("fontFamilies")
                    .addPath(false, name + ".ttf.zip")
                    .addQuery("clientid", mClient.getClientId())
                    .addQuery("version", mClient.getVersion())
                    .addQuery("language", mClient.getLanguage())
                    .addQuery("keyaccount", mClient.getKeyaccount());
            return urlb;
        } else {
            URLBuilder urlb = new URLBuilder(apiURL)
                    .addPath("fontFamilies")
                    .addPath(false, name)
                    .addQuery("clientid", mClient.getClientId())
                    .addQuery("version", mClient.getVersion())
                    .addQuery("language", mClient.getLanguage())
                    .addQuery("keyaccount", mClient.getKeyaccount());
            return urlb;
        }
    }

    /**
     * Sends the request as text. Codes that checkCode accepts (200 and 201) give the parsed body,
     * and an empty body gives an empty JSONObject. Transport failures become a ChannelError.
     */
    private Result<JSONObject, DSErr> handleJSONObject(HTTPRequest httpRequest) {
        Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.asText(httpRequest);
        if (res.isOk()) {
            HTTPResponse<String> response = res.get();
            DSErr err = checkCode(response);
            if (err != null) {
                return Result.err(err);
            } else {
                JSONObject jo = new JSONObject();

                if (!response.getResponseContent().get().equals("")) {
                    jo = new JSONObject(response.getResponseContent().get());
                    return Result.ok(jo);
                } else {
                    return Result.ok(jo);
                }
            }
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, res.getErr()));
        }
    }

    /**
     * Runs a GET and passes the body stream to the callback only for status 200. For any other
     * status, the handler records the code in the RefInt and throws to abort reading, and the
     * error branch maps that recorded code through checkCode. Errors built here come from
     * checkCode and are DSErr instances, which lets the typed download helpers cast them.
     */
    private <Res> Result<Res, Err> download(URLBuilder builder, ExceptionalFunction<Res, InputStream, IOException> callback) {
        HTTPRequest request = new HTTPRequestBuilder().setURL(builder)
                .setMethod("GET")
                .prepare();

        // TODO REFACTOR THIS HORRIBLE HACK, USE EXCEPTION TO STOP PROCESSING!!!
        final RefInt hackyErrorCode = new RefInt();

        Result<HTTPResponse<Res>, HTTPErr> res = HTTPRequestBuilder.asInputStream(request, (response, is) -> {
            if (response.getCode() == 200) {
                return callback.apply(is);
            } else {
                hackyErrorCode.set(response.getCode()); // HERE GOES OUT THE ERROR CODE
                throw new IOException("result code " + response.getCode());
            }
        });
        if (res.isOk()) {
            HTTPResponse<Res> response = res.get();
            if (response.getCode() == 200) {
                return Result.ok(response.getResponseContent().get());
            } else {
                return Result.err(checkCode(response));
            }
        } else {
            // HACKY WAY, WE ALLOCATE A REFINT AND DO NOT USE EXCEPTION FOR THE CODE :(
            return Result.err(checkCode(request.getUrl().toString(), hackyErrorCode.get(), "unexpected response code " + hackyErrorCode.get()));
        }
    }

    /**
     * Resolves the API URL, maps the web font name to its family name through the lookup request,
     * then downloads the family's zip. The outer result is the transport's and the inner one is
     * the callback's, so a successful transfer returns the callback's own result.
     */
    private <Res> Result<Res, DSErr> downloadMissingFont(String fontName, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        Result<String, DSErr> err = ensureApiUrl();
        if (err.hasErr()) {
            return Result.err(err.getErr());
        }

        Result<String, DSErr> fontNameRes = getFontNameForDownload(fontName);
        if (fontNameRes.hasErr()) {
            return Result.err(fontNameRes.getErr());
        }

        URLBuilder builder = getFontURL(fontNameRes.get(), true);
        Result<Result<Res, DSErr>, Err> res = download(builder, callback);
        if (res.isOk()) {
            return res.get();
        } else {
            return Result.err((DSErr) res.getErr());
        }
    }

    /**
     * Same flow as the font download, but for the element zip URL, without a name lookup.
     */
    private <Res> Result<Res, DSErr> downloadZip(String elementId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        Result<String, DSErr> err = ensureApiUrl();
        if (err.hasErr()) {
            return Result.err(err.getErr());
        }

        URLBuilder builder = getZipURL(elementId);
        Result<Result<Res, DSErr>, Err> res = download(builder, callback);
        if (res.isOk()) {
            return res.get();
        } else {
            return Result.err((DSErr) res.getErr());
        }

    }

    /**
     * Fetches one preview PNG by element, orientation and index, and hands its stream to the
     * callback.
     */
    private <Res> Result<Res, DSErr> downloadPreview(String designElementId, DataSourceOnlineAssetsTransaction.PreviewOrientation orientationTag, int number, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
        Result<String, DSErr> err = ensureApiUrl();
        if (err.hasErr()) {

            return Result.err(err.getErr());
        }
        URLBuilder builder = getPreviewURL(designElementId, orientationTag, number);
        Result<Result<Res, DSErr>, Err> res = download(builder, callback);
        if (res.isOk()) {
            return res.get();
        } else {
            return Result.err((DSErr) res.getErr());
        }
    }

    /**
     * Asks the font lookup endpoint for the font's "family" value. Error codes are mapped as in
     * checkCode, except that an unlisted code such as 0 becomes a ChannelError. A 200 or 201
     * response with an empty body or an empty family falls through to the ResourceNotFound error
     * at the end.
     */
    @Override
    public Result<String, DSErr> getFontNameForDownload(String webFontName) {
        Result<String, DSErr> apiErr = ensureApiUrl();
        if (apiErr.hasErr()) {
            return Result.err(apiErr.getErr());
        }
        HTTPRequest request = new HTTPRequestBuilder().setURL(getFontURL(webFontName, false))
                .setMethod("GET")
                .prepare();

        Result<HTTPResponse<String>, HTTPErr> res = HTTPRequestBuilder.asText(request);
        if (res.isOk()) {
            HTTPResponse<String> response = res.get();
            DSErr err = null;
            switch (response.getCode()) {
                case 200:
                case 201:
                    break;

                case 400:
                case 405:
                case 411:
                case 412:
                    err = new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
                    break;

                case 401:
                    err = new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());
                    break;

                case 404:
                    err = new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());
                    break;

                case 500:
                case 503:
                    err = new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
                    break;

                default:
                    err = new DSErr(DSErr.DSErrType.ChannelError, response.toString());
                    break;

            }

            if (err != null) {
                return Result.err(err);
            } else {
                JSONObject jo = new JSONObject();

                if (!response.getResponseContent().get().equals("")) {
                    jo = new JSONObject(response.getResponseContent().get());
                    String familyName = jo.optString("family");

                    if (familyName != null && !familyName.isEmpty()) {
                        return Result.ok(familyName);
                    }
                }


            }
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, res.getErr()));
        }

        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no font family for " + webFontName));
    }

    /**
     * Maps an HTTP status to a DSErr that carries "url -> desc", or null for 200 and 201. A code
     * of 0 maps to ServiceUnavailable, and any unlisted code to ChannelError.
     */
    private DSErr checkCode(String url, int code, String desc) {
        switch (code) {
            case 200:
            case 201:
                return null;

            case 400:
            case 405:
            case 411:
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, String.format("%s -> %s", url, desc));

            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, String.format("%s -> %s", url, desc));

            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, String.format("%s -> %s", url, desc));

            case 500:
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, String.format("%s -> %s", url, desc));

            case 0:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, String.format("%s -> %s", url, desc));

            default:
                return new DSErr(DSErr.DSErrType.ChannelError, String.format("%s -> %s", url, desc));
        }
    }

    /**
     * Uses the response's request URL, status code and string form as the message.
     */
    private DSErr checkCode(HTTPResponse<?> response) {
        return checkCode(response.getRequest().getUrl().toString(), response.getCode(), response.toString());
    }

    /**
     * Immutable-by-use holder of the values downloadDesign and loadDesignFromWIZ pass in. The
     * supported product is always 0 at both call sites.
     */
    class OnlineDesignDefinition implements DesignsProvider.DesignDefinition {

        String designId;
        int supportedProduct;
        Path designPath;
        int designElementId;

        public OnlineDesignDefinition(Path designPath, String designId, int supportedProduct, int designElementId) {

            this.designId = designId;
            this.supportedProduct = supportedProduct;
            this.designPath = designPath;
            this.designElementId = designElementId;
        }


        @Override
        public String getDesignId() {
            return designId;
        }

        @Override
        public Path getDesignPath() {
            return designPath;
        }

        @Override
        public int getSupportedProduct() {
            return supportedProduct;
        }

        @Override
        public int getDesignElementId() {
            return designElementId;
        }

    }

    /**
     * Per-orientation preview counts parsed from the element's style preview count strings. A
     * string starting with "style_preview_count-" plus the lowercased orientation text gives the
     * number after its last hyphen, for example a tail of "-3" gives 3. Only the first matching
     * string per orientation is used, and a non-numeric tail throws NumberFormatException.
     */
    private class DesignPreviewInformation {
        Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, Integer> countMap;

        DesignPreviewInformation(DesignElement designElement) {
            countMap = new HashMap<>();
            for (DataSourceOnlineAssetsTransaction.PreviewOrientation orientation : getPreviewOrientationsToDownload()) {
                for (String pattern : designElement.getStylePreviewCounts()) {
                    if (pattern.startsWith("style_preview_count-" + orientation.toString().toLowerCase())) {
                        countMap.put(orientation, Integer.valueOf(pattern.substring(pattern.lastIndexOf('-') + 1, pattern.length())));
                        break;
                    }
                }
            }
        }

        List<DataSourceOnlineAssetsTransaction.PreviewOrientation> getPreviewOrientationsToDownload() {
            return DLCManagerImpl.this.getPreviewOrientationsToDownload();
        }

        /**
         * An orientation with no matching count string reports 0, which makes the download and
         * availability checks skip it.
         */
        int getPreviewCountForOrientation(DataSourceOnlineAssetsTransaction.PreviewOrientation orientation) {
            Integer result = countMap.get(orientation);
            return result == null ? 0 : result;
        }
    }
}
