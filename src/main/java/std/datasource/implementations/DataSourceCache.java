package std.datasource.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import io.Streams;
import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A cache data source holding, per cached id, a folder ({@link #getCachePath(Id)}) with the
 * entry's DTO ("dto.json"), its content ("blob"), thumbnails ("thb_*") and revisions ("*.rev");
 * listings ("iterators/") and authentication data ("auth/") of data sources. The static methods
 * work on any data source used as cache; an instance wraps one.
 */
public class DataSourceCache {
    private static final String DTO_FILE = "dto.json";
    private static final String BLOB_FILE = "blob";
    private static final String THUMB_PREFIX = "thb_";
    private static final String REVISION_SUFFIX = ".rev";
    private static final String ITERATORS = "iterators";
    private static final String AUTH = "auth";
    private static final String REVALIDATION_LIST = "revalidation.json";
    private static final int REVALIDATION_LIST_MAX = 64;

    /**
     * The parts kept of a cached entry.
     */
    public enum CacheElement {
        Blob(BLOB_FILE),
        DTO(DTO_FILE);

        private final String mFileName;

        CacheElement(String fileName) {
            mFileName = fileName;
        }
    }

    /**
     * Where a gathered content lies in the cache.
     */
    public static final class Gathering {
        private final Path mCacheBinary;

        Gathering(Path cacheBinary) {
            mCacheBinary = cacheBinary;
        }

        public Path getCacheBinary() {
            return mCacheBinary;
        }
    }

    private final DataSource mDataSource;

    public DataSourceCache(DataSource cacheDataSource) {
        mDataSource = cacheDataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    // { paths

    /**
     * @return the folder of the id's cached parts: its data source id and the MD5 of the id
     */
    public static Path getCachePath(Id id) {
        return Path.create(safe(id.getDataSourceId()), Lang.getHashCalculator().update(id.toString()).getHash());
    }

    public static Path getCachePath(Id id, CacheElement element) {
        return Path.createChild(getCachePath(id), element.mFileName);
    }

    /**
     * @return the path of a thumbnail of the id, one per options hash
     */
    public static Path getCachePath(Id id, String hash) {
        return Path.createChild(getCachePath(id), THUMB_PREFIX + hash);
    }

    private static Path getIteratorPath(DataSource ds, DSQuery.Query query) {
        return Path.create(ITERATORS, safe(ds.getId()), Lang.getHashCalculator().update(query.toString()).getHash());
    }

    private static Path getAuthPath(DataSource ds, String kind) {
        return Path.create(AUTH, safe(ds.getId()), kind);
    }

    private static String safe(String s) {
        return s.isEmpty() || s.contains("/") || s.startsWith(".") ? Lang.getHashCalculator().update(s).getHash() : s;
    }

    // }

    // { DTOs

    /**
     * Writes the DTO under its {@link DTId}.
     */
    public static Result<DTO, DSErr> putDTO(DataSource cache, DTO dto) {
        Result<Id, DSErr> id = dto.get(DTId.class);
        if (id.hasErr()) {
            return Result.castErr(id);
        }
        byte[] json = DTOFactory.getFactory().toJson(dto).toString().getBytes(StandardCharsets.UTF_8);
        return DS.writeBytes(cache, getCachePath(id.get(), CacheElement.DTO), json).ifOk(n -> Result.ok(dto));
    }

    private static Result<DTO, DSErr> readDTO(DataSourceTransaction cacheTx, Id id) {
        return DS.read(cacheTx, getCachePath(id, CacheElement.DTO), in -> {
            String json = new String(Streams.readFully(in), StandardCharsets.UTF_8);
            // another thread has just opened the entry for writing: not cached (yet)
            if (json.isEmpty()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache entry of " + id + " is being written"));
            }
            return Result.ok(DTOFactory.getFactory().fromJson(new JSONObject(json)));
        });
    }

    private static Result<DTO, DSErr> writeDTO(DataSourceTransaction cacheTx, DTO dto) {
        Result<Id, DSErr> id = dto.get(DTId.class);
        if (id.hasErr()) {
            return Result.castErr(id);
        }
        byte[] json = DTOFactory.getFactory().toJson(dto).toString().getBytes(StandardCharsets.UTF_8);
        return DS.writeBytes(cacheTx, getCachePath(id.get(), CacheElement.DTO), json).ifOk(n -> Result.ok(dto));
    }

    /**
     * @return the cached DTO of the id
     */
    @SuppressWarnings("unchecked")
    public static Result<DTO, DSErr> getDTO(DataSource cache, Id id) {
        Result<DTO, DSErr> res = DS.executeTransaction(cache, DataSource.IsolationLevel.None, tx -> readDTO(tx, id));
        return res.ifOk(DataSourceCacheOkDTO.of())
                .ifErr(DataSourceCacheCachedErrWithId.of(id, cache));
    }

    /**
     * @return the cached DTO of the id, or the source's one, which is then cached
     */
    public static Result<DTO, DSErr> getDTO(DataSource cache, DSHandle source, Id id) {
        Result<DTO, DSErr> cached = getDTO(cache, id);
        if (cached.isOk()) {
            return cached;
        }
        return updateId(cache, source, id);
    }

    static Object okDTO(DTO dto) {
        return Result.ok(dto);
    }

    static Object cachedErrWithId(Id id, DataSource cache, DSErr err) {
        if (!err.getId().isPresent()) {
            err.setId(id);
        }
        return Result.err(err);
    }

    /**
     * Puts the fields into the DTO and writes it into the cache.
     *
     * @return the merged DTO
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Result<DTO, DSErr> mergeDTO(DTO dto, DataSourceTransaction cacheTx, Field... fields) {
        DTOBuilder b = DTOBuilder.define(dto);
        for (Field f : fields) {
            b.put((Class) f.getClass(), f);
        }
        return writeDTO(cacheTx, b.create());
    }

    /**
     * @return the cached DTO of the id, or unless force is set, else the source's one, which is
     * then cached
     */
    public static Result<DTO, DSErr> gatherDTO(DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx, boolean force) {
        if (!force) {
            Result<DTO, DSErr> cached = readDTO(cacheTx, id);
            if (cached.isOk()) {
                return cached;
            }
        }
        Result<DTO, DSErr> fresh = DS.get(tx, id);
        if (fresh.hasErr()) {
            return fresh;
        }
        writeDTO(cacheTx, fresh.get()).logErr();
        return fresh;
    }

    /**
     * Gets the DTO of the id from the source and caches it. If its revision (revision, hash,
     * version or last change) differs from the cached one, the cached content and thumbnails are
     * dropped.
     */
    public static Result<DTO, DSErr> updateId(DataSource cache, DSHandle source, Id id) {
        return updateId(cache, source.execute(id, tx -> DS.get(tx, id)), id);
    }

    public static Result<DTO, DSErr> updateId(DataSource cache, DataSource source, Id id) {
        return updateId(cache, DS.get(source, id), id);
    }

    @SuppressWarnings("unchecked")
    private static Result<DTO, DSErr> updateId(DataSource cache, Result<DTO, DSErr> fresh, Id id) {
        if (fresh.hasErr()) {
            return (Result<DTO, DSErr>) DataSourceCacheSourceErrWithId.of(id).apply(fresh.getErr());
        }
        Result<DTO, DSErr> cached = getDTO(cache, id);
        if (cached.isOk() && !revision(cached.get()).equals(revision(fresh.get()))) {
            AtomicBoolean dropped = new AtomicBoolean();
            DS.list(cache, getCachePath(id)).ifOk(DataSourceCacheDropContentEntries.of(cache, dropped)).logErr();
        }
        return putDTO(cache, fresh.get());
    }

    private static String revision(DTO dto) {
        return dto.get(DTRevision.class, "") + "|" + dto.get(DTHashMD5.class, "") + "|"
                + dto.get(DTVersion.class, -1L) + "|" + dto.get(DTLastMod.class, -1L);
    }

    static Object dropContentEntries(DataSource cache, AtomicBoolean dropped, List list) {
        Function isContent = DataSourceCacheIsContentEntry.of(dropped);
        for (Object o : list) {
            DTO dto = (DTO) o;
            Result<Boolean, DSErr> drop = (Result<Boolean, DSErr>) isContent.apply(dto);
            if (drop.get(false)) {
                DS.delete(cache, dto.get(DTPath.class).get()).logErr();
            }
        }
        return Result.none();
    }

    static Object isContentEntry(AtomicBoolean dropped, DTO dto) {
        Result<Path, DSErr> path = dto.get(DTPath.class);
        boolean content = path.isOk() && !path.get().getName().equals(DTO_FILE);
        if (content) {
            dropped.set(true);
        }
        return Result.ok(content);
    }

    static Object sourceErrWithId(Id id, DSErr err) {
        if (!err.getId().isPresent()) {
            err.setId(id);
        }
        return Result.err(err);
    }

    // }

    // { revisions

    /**
     * @return the revision stored beside the cached path, null if none is
     */
    public static String getRevision(DataSourceTransaction cacheTx, Path path) {
        Result<String, DSErr> rev = DS.readText(cacheTx, revisionPath(path), "UTF-8");
        return rev.get(null);
    }

    public static Result<None, DSErr> putRevision(DataSourceTransaction cacheTx, Path path, String revision) {
        return DS.writeText(cacheTx, revisionPath(path), "UTF-8", revision);
    }

    private static Path revisionPath(Path path) {
        return path.getParent().get().concate(Path.create(path.getName() + REVISION_SUFFIX));
    }

    // }

    // { content

    /**
     * Copies a thumbnail of the id covering width x height from the source into the cache (unless
     * it is cached and force is not set) and reads it from the cache with fn.
     *
     * @return where the thumbnail lies; AbstractionNotAvailable if the source keeps no
     * thumbnails or none of that size
     */
    @SuppressWarnings("unchecked")
    public static Result<Gathering, DSErr> gatherThumbnail(DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx, boolean force,
                                                          int width, int height, ExceptionalFunction<Result<?, DSErr>, InputStream, IOException> fn) {
        Result<DSImageThumbnails, DSErr> thumbs = tx.getAbstraction(DSImageThumbnails.class);
        if (thumbs.hasErr()) {
            return Result.castErr(thumbs);
        }
        std.Optional<DSImageThumbnails.ThumbnailMapping> mapping = thumbs.get().mapSize(width, height);
        if (!mapping.isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "no thumbnail of " + width + "x" + height));
        }
        Path cachePath = getCachePath(id, "remote_" + mapping.get().getId());
        if (force || !DS.exists(cacheTx, cachePath).get(false)) {
            Result<Object, DSErr> copied = thumbs.get().read(id, mapping.get(), DataSourceCacheStoreThumbnail.of(cacheTx, cachePath));
            if (copied.hasErr()) {
                return Result.castErr(copied);
            }
        }
        Result<Object, DSErr> read = cacheTx.getAbstraction(DSPathRead.class).ifOk(DataSourceCacheReadThumbnail.of(cachePath, fn));
        if (read.hasErr()) {
            return Result.castErr(read);
        }
        return Result.ok(new Gathering(cachePath));
    }

    static Object readThumbnail(Path cachePath, ExceptionalFunction fn, DSPathRead read) {
        return read.read(cachePath, fn);
    }

    static Object storeThumbnail(DataSourceTransaction cacheTx, Path cachePath, InputStream in) {
        return cacheTx.getAbstraction(DSPathWrite.class).ifOk(DataSourceCacheWriteStream.of(cachePath, in));
    }

    static Object writeStream(Path cachePath, InputStream in, DSPathWrite write) {
        return write.write(cachePath, DataSourceCacheTransferStream.of(in));
    }

    static Object transferStream(InputStream in, OutputStream out) throws IOException {
        return Result.ok(Streams.transfer(in, out));
    }

    /**
     * Copies the content of the id from the source into the cache (unless it is cached and force
     * is not set) and reads it from the cache with fn.
     */
    @SuppressWarnings("unchecked")
    public static Result<Gathering, DSErr> gatherBlob(DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx, boolean force,
                                                     ExceptionalFunction<Result<?, DSErr>, InputStream, IOException> fn) {
        Path cachePath = getCachePath(id, CacheElement.Blob);
        if (force || !DS.exists(cacheTx, cachePath).get(false)) {
            Result<Long, DSErr> copied = DS.copyBlob(tx, id, cacheTx, cachePath);
            if (copied.hasErr()) {
                return Result.castErr(copied);
            }
        }
        Result<Object, DSErr> read = cacheTx.getAbstraction(DSPathRead.class).ifOk(DataSourceCacheReadBlob.of(cachePath, fn));
        if (read.hasErr()) {
            return Result.castErr(read);
        }
        return Result.ok(new Gathering(cachePath));
    }

    static Object readBlob(Path cachePath, ExceptionalFunction fn, DSPathRead read) {
        return read.read(cachePath, fn);
    }

    // }

    // { listings

    /**
     * @return the cached listing of the query on the data source, made by its
     * {@link DSIteratorSerializer}
     */
    @SuppressWarnings("unchecked")
    public static Result<Iterator<DTO>, DSErr> getIterator(DataSource cache, DataSource ds, DSQuery.Query query) {
        Result json = DS.read(cache, getIteratorPath(ds, query), DataSourceCacheReadIteratorJson.of());
        return ds.execute(DataSource.IsolationLevel.None, DataSourceCacheUnmarshalIteratorInTx.of(json));
    }

    static Object readIteratorJson(InputStream in) throws IOException {
        return Result.ok(new JSONObject(new String(Streams.readFully(in), StandardCharsets.UTF_8)));
    }

    static Object unmarshalIteratorInTx(Result json, DataSourceTransaction tx) {
        return tx.getAbstraction(DSIteratorSerializer.class).ifOk(DataSourceCacheUnmarshalIterator.of(json));
    }

    static Object unmarshalIterator(Result json, DSIteratorSerializer serializer) {
        return json.ifOk(j -> serializer.unmarshal((JSONObject) j));
    }

    /**
     * Caches the listing of the query on the data source, and in the background the DTOs in it.
     */
    @SuppressWarnings("unchecked")
    public static Result<None, DSErr> putIterator(DataSource cache, DataSource ds, DSQuery.Query query, Iterator<DTO> iterator) {
        List<DTO> seen = new ArrayList<>();
        Result<JSONObject, DSErr> json = ds.execute(DataSource.IsolationLevel.None, DataSourceCacheMarshalIteratorInTx.of(iterator, seen));
        if (json.hasErr()) {
            return Result.castErr(json);
        }
        Result<None, DSErr> written = DS.write(cache, getIteratorPath(ds, query), DataSourceCacheWriteIteratorJson.of(json));
        if (written.isOk()) {
            Task.create(Exec.inLimitedBackground(), DataSourceCachePutSeenDTOs.of(seen, cache));
        }
        return written;
    }

    static Object marshalIteratorInTx(Iterator iterator, List seen, DataSourceTransaction tx) {
        return tx.getAbstraction(DSIteratorSerializer.class).ifOk(DataSourceCacheMarshalIterator.of(iterator, seen));
    }

    static Object marshalIterator(Iterator iterator, List seen, DSIteratorSerializer serializer) {
        return serializer.marshal(iterator, DataSourceCacheAddSeenDTO.of(seen));
    }

    static Result addSeenDTO(List seen, DTO dto, JSONObject json) {
        seen.add(dto);
        return Result.none();
    }

    static Object putSeenDTOs(List seen, DataSource cache) {
        for (Object dto : seen) {
            putDTO(cache, (DTO) dto);
        }
        return Result.none();
    }

    static Object writeIteratorJson(Result json, OutputStream out) throws IOException {
        out.write(json.get().toString().getBytes(StandardCharsets.UTF_8));
        return Result.none();
    }

    /**
     * Drops the cached listings of the data source, so the next ones run the queries again.
     */
    @SuppressWarnings("unchecked")
    public static Result<None, DSErr> forceRevalidate(DataSource cache, String dataSourceId) {
        Result<None, DSErr> res = cache.execute(DataSource.IsolationLevel.Default, DataSourceCacheDropIteratorsInTx.of(dataSourceId));
        if (res.isOk()) {
            List<String> list = readRevalidationList(cache);
            if (!list.contains(dataSourceId)) {
                list.add(dataSourceId);
                writeRevalidationList(cache, list);
            }
        }
        return res;
    }

    static Object dropIteratorsInTx(String dataSourceId, DataSourceTransaction tx) {
        return tx.getAbstraction(DSQuery.class).ifOk(DataSourceCacheDropIteratorsByQuery.of(dataSourceId, tx))
                .ifErr(DataSourceCachePassOnQueryErr.of());
    }

    static Object dropIteratorsByQuery(String dataSourceId, DataSourceTransaction tx, DSQuery query) {
        return query.withEntries(Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(),
                        Path.create(ITERATORS, safe(dataSourceId))),
                DataSourceCacheDeleteIteratorEntries.of(tx, dataSourceId))
                .ifErr(DataSourceCacheIgnoreMissingIterators.of());
    }

    static Object deleteIteratorEntries(DataSourceTransaction tx, String dataSourceId, Iterator iterator) {
        Result<List<DTO>, DSErr> entries = DS.collect((Iterator<DTO>) iterator);
        if (entries.hasErr()) {
            return entries;
        }
        for (DTO dto : entries.get()) {
            Result<None, DSErr> deleted = DS.delete(tx, dto.get(DTPath.class).get());
            if (deleted.hasErr()) {
                return deleted;
            }
        }
        return Result.none();
    }

    static Object ignoreMissingIterators(DSErr err) {
        return err.getType() == DSErr.DSErrType.ResourceNotFound ? Result.none() : Result.err(err);
    }

    static Object passOnQueryErr(DSErr err) {
        return Result.err(err);
    }

    /**
     * @return the ids of the data sources whose listings were dropped by forceRevalidate
     */
    @SuppressWarnings("unchecked")
    public static List<String> readRevalidationList(DataSource cache) {
        Result<List<String>, DSErr> list = cache.execute(DataSource.IsolationLevel.None, DataSourceCacheReadRevalidationListInTx.of());
        return list.get(new ArrayList<>());
    }

    static Object readRevalidationListInTx(DataSourceTransaction tx) {
        return DS.readText(tx, Path.create(REVALIDATION_LIST), "UTF-8").ifOk(text -> {
            JSONArray array = new JSONArray(text);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return Result.ok(list);
        });
    }

    /**
     * Writes the list (its last {@value #REVALIDATION_LIST_MAX} entries) in the background.
     */
    public static void writeRevalidationList(DataSource cache, List<String> list) {
        Task.create(Exec.inLimitedBackground(), DataSourceCacheStoreRevalidationList.of(REVALIDATION_LIST_MAX, new ArrayList<>(list), cache));
    }

    static Object storeRevalidationList(int max, ArrayList list, DataSource cache) {
        JSONArray array = new JSONArray();
        for (int i = Math.max(0, list.size() - max); i < list.size(); i++) {
            array.put(list.get(i));
        }
        return cache.execute(DataSource.IsolationLevel.Default, DataSourceCacheWriteRevalidationArray.of(array));
    }

    static Object writeRevalidationArray(JSONArray array, DataSourceTransaction tx) {
        return DS.writeText(tx, Path.create(REVALIDATION_LIST), "UTF-8", array.toString());
    }

    // }

    // { clearing

    /**
     * Drops everything the cache holds.
     */
    @SuppressWarnings("unchecked")
    public static Result<None, DSErr> clear(DataSource cache) {
        return cache.execute(DataSource.IsolationLevel.Default, DataSourceCacheClearInTx.of());
    }

    static Object clearInTx(DataSourceTransaction tx) {
        return DS.list(tx, Path.getRoot()).ifOk(DataSourceCacheDeleteEntries.of(tx))
                .ifErr(DataSourceCacheIgnoreMissingRoot.of());
    }

    static Object deleteEntries(DataSourceTransaction tx, List entries) {
        for (Object o : entries) {
            Result<None, DSErr> deleted = DS.delete(tx, ((DTO) o).get(DTPath.class).get());
            if (deleted.hasErr()) {
                return deleted;
            }
        }
        return Result.none();
    }

    static Object ignoreMissingRoot(DSErr err) {
        return err.getType() == DSErr.DSErrType.ResourceNotFound ? Result.none() : Result.err(err);
    }

    /**
     * Drops the cached entries of one data source.
     */
    @SuppressWarnings("unchecked")
    public static Result<None, DSErr> clear(DataSource cache, String dataSourceId) {
        return cache.execute(DataSource.IsolationLevel.Default, DataSourceCacheClearDataSourceInTx.of(dataSourceId, cache));
    }

    static Object clearDataSourceInTx(String dataSourceId, DataSource cache, DataSourceTransaction tx) {
        return tx.getAbstraction(DSQuery.class).ifOk(DataSourceCacheClearDataSourceByQuery.of(dataSourceId, cache));
    }

    static Object clearDataSourceByQuery(String dataSourceId, DataSource cache, DSQuery query) {
        return query.withEntries(Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(),
                        Path.create(safe(dataSourceId))),
                DataSourceCacheDeleteDataSourceEntries.of(cache))
                .ifErr(DataSourceCacheIgnoreMissingDataSource.of());
    }

    static Object deleteDataSourceEntries(DataSource cache, Iterator iterator) {
        Result<List<DTO>, DSErr> entries = DS.collect((Iterator<DTO>) iterator);
        if (entries.hasErr()) {
            return entries;
        }
        for (DTO dto : entries.get()) {
            Result<None, DSErr> deleted = DS.delete(cache, dto.get(DTPath.class).get());
            if (deleted.hasErr()) {
                return deleted;
            }
        }
        return Result.none();
    }

    static Object ignoreMissingDataSource(DSErr err) {
        return err.getType() == DSErr.DSErrType.ResourceNotFound ? Result.none() : Result.err(err);
    }

    // }

    // { authentication data

    public static Result<None, DSErr> putAuthenticationServer(DataSource cache, DataSource ds, DSAuthenticationServer.AuthDataServerToken token) {
        return DS.write(cache, getAuthPath(ds, "server"), DataSourceCacheWriteServerToken.of(token));
    }

    static Object writeServerToken(DSAuthenticationServer.AuthDataServerToken token, OutputStream out) throws IOException {
        out.write(token.toJson().toString().getBytes(StandardCharsets.UTF_8));
        return Result.none();
    }

    /**
     * @return the stored data, null if none is
     */
    public static DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource cache, DataSource ds) {
        Result<DSAuthenticationServer.AuthDataServerToken, DSErr> res = DS.read(cache, getAuthPath(ds, "server"), DataSourceCacheReadServerToken.of());
        return res.get(null);
    }

    static Object readServerToken(InputStream in) throws IOException {
        return Result.ok(DSAuthenticationServer.AuthDataServerToken.fromJson(new JSONObject(new String(Streams.readFully(in), StandardCharsets.UTF_8))));
    }

    public static Result<None, DSErr> putAuthenticationAuthDataToken(DataSource cache, DataSource ds, DSAuthenticationToken.AuthDataToken token) {
        return DS.write(cache, getAuthPath(ds, "token"), DataSourceCacheWriteAuthDataToken.of(token));
    }

    static Object writeAuthDataToken(DSAuthenticationToken.AuthDataToken token, OutputStream out) throws IOException {
        out.write(token.toJson().toString().getBytes(StandardCharsets.UTF_8));
        return Result.none();
    }

    public static DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource cache, DataSource ds) {
        Result<DSAuthenticationToken.AuthDataToken, DSErr> res = DS.read(cache, getAuthPath(ds, "token"), DataSourceCacheReadAuthDataToken.of());
        return res.get(null);
    }

    static Object readAuthDataToken(InputStream in) throws IOException {
        return Result.ok(DSAuthenticationToken.AuthDataToken.fromJson(new JSONObject(new String(Streams.readFully(in), StandardCharsets.UTF_8))));
    }

    public static Result<None, DSErr> putAuthenticationOAuth2(DataSource cache, DataSource ds, DSAuthenticationOAuth2.Token token) {
        return DS.write(cache, getAuthPath(ds, "oauth2"), DataSourceCacheWriteOAuth2Token.of(token));
    }

    static Object writeOAuth2Token(DSAuthenticationOAuth2.Token token, OutputStream out) throws IOException {
        out.write(token.toJson().toString().getBytes(StandardCharsets.UTF_8));
        return Result.none();
    }

    public static DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource cache, DataSource ds) {
        Result<DSAuthenticationOAuth2.Token, DSErr> res = DS.read(cache, getAuthPath(ds, "oauth2"), DataSourceCacheReadOAuth2Token.of());
        return res.get(null);
    }

    static Object readOAuth2Token(InputStream in) throws IOException {
        return Result.ok(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(new String(Streams.readFully(in), StandardCharsets.UTF_8))));
    }

    // }
}
