package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;

import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.dao.Path;

/**
 * The project's own meta data (version, type, name, status, creation and modification time) lives
 * in one JSON file, meta/project.json, of the project's data. This class reads and writes it and
 * builds the scrapers that put those values into a project index.
 */
public final class Scrapers {
    static final Path PATH_PROJECT_META = Path.create("meta", "project.json");

    private static final String KEY_VERSION = "version";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CREATED_AT = "createdAt";
    private static final String KEY_LAST_MOD = "lastMod";

    static final DTOFactory.DTOJSONSerializer<DTProjectType> S_TYPE =
            new DTOFactory.DTOJSString<>(DTProjectType.class, "projectType", v -> new DTProjectType((String) v));
    static final DTOFactory.DTOJSONSerializer<DTProjectStatus> S_STATUS =
            new DTOFactory.DTOJSString<>(DTProjectStatus.class, "projectStatus",
                    v -> new DTProjectStatus(DTProjectStatus.ProjectStatus.valueOf((String) v)));
    static final DTOFactory.DTOJSONSerializer<DTProjectHealthStatus> S_HEALTH =
            new DTOFactory.DTOJSString<>(DTProjectHealthStatus.class, "projectHealth",
                    v -> new DTProjectHealthStatus(DTProjectHealthStatus.ProjectHealthStatus.valueOf((String) v)));
    static final DTOFactory.DTOJSONSerializer<DTProjectCreatedAt> S_CREATED_AT =
            new LongSerializer<>(DTProjectCreatedAt.class, "projectCreatedAt", DTProjectCreatedAt::new);
    // the same keys as the serializers std registers for these fields
    static final DTOFactory.DTOJSONSerializer<DTVersion> S_VERSION =
            new LongSerializer<>(DTVersion.class, "version", DTVersion::new);
    static final DTOFactory.DTOJSONSerializer<DTLastMod> S_LAST_MOD =
            new LongSerializer<>(DTLastMod.class, "lastMod", DTLastMod::new);
    static final DTOFactory.DTOJSONSerializer<DTDisplayName> S_NAME =
            new DTOFactory.DTOJSString<>(DTDisplayName.class, "displayName", v -> new DTDisplayName((String) v));
    static final DTOFactory.DTOJSONSerializer<DTCount> S_COUNT =
            new LongSerializer<>(DTCount.class, "count", DTCount::new);
    static final DTOFactory.DTOJSONSerializer<DTLocalFile> S_LOCAL_FILE =
            new DTOFactory.DTOJSString<DTLocalFile>(DTLocalFile.class, "localFile", v -> new DTLocalFile(new File((String) v))) {
                @Override
                public void write(DTLocalFile field, JSONObject json) {
                    json.put(getFieldName(), field.getValue().getPath());
                }
            };

    static {
        // the index is kept as JSON, so every field it holds needs a serializer
        DTOFactory f = DTOFactory.getFactory();
        f.registerSerializer(S_TYPE);
        f.registerSerializer(S_STATUS);
        f.registerSerializer(S_HEALTH);
        f.registerSerializer(S_CREATED_AT);
        f.registerSerializer(S_COUNT);
        f.registerSerializer(S_LOCAL_FILE);
    }

    private Scrapers() {
    }

    /**
     * When the project was created (milliseconds since the epoch).
     */
    public static final class DTProjectCreatedAt extends ImmutableDataTransfer<Long> {
        public DTProjectCreatedAt(Long value) {
            super(value);
        }

        @Override
        public DTProjectCreatedAt setValue(Long value) {
            return new DTProjectCreatedAt(value);
        }
    }

    private static final class LongSerializer<F extends Field> extends DTOFactory.AbsDTOJS<F> {
        LongSerializer(Class<F> type, String name, Function<F, Long> factory) {
            super(type, name, v -> factory.apply((Long) v));
        }

        @SuppressWarnings("unchecked")
        @Override
        public F read(JSONObject json) {
            if (!json.has(getFieldName())) {
                return null;
            }
            return (F) getFactory().apply(json.getLong(getFieldName()));
        }

        @Override
        public void write(F field, JSONObject json) {
            json.put(getFieldName(), ((Number) field.getValue()).longValue());
        }
    }

    // ---------------------------------------------------------------- meta file

    /**
     * The meta object; an empty one when the project has no meta file yet.
     */
    private static Result<JSONObject, DSErr> readMeta(DataSourceTransaction tx) {
        Result<Boolean, DSErr> exists = DS.exists(tx, PATH_PROJECT_META);
        if (exists.hasErr()) {
            return Result.castErr(exists);
        }
        if (!exists.get()) {
            return Result.ok(new JSONObject());
        }
        return DS.readUTF8(tx, PATH_PROJECT_META).ifOk(text -> {
            try {
                return Result.ok(new JSONObject(text));
            } catch (RuntimeException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }

    private static Result<None, DSErr> writeMeta(DataSourceTransaction tx, String key, Object value) {
        return readMeta(tx).ifOk(meta -> {
            meta.put(key, value);
            return DS.writeUTF8(tx, PATH_PROJECT_META, meta.toString());
        });
    }

    private static Result<JSONObject, DSErr> readMetaKey(DataSourceTransaction tx, String key) {
        return readMeta(tx).ifOk(meta -> {
            if (!meta.has(key)) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData, "project has no " + key));
            }
            return Result.ok(meta);
        });
    }

    public static Result<Long, DSErr> readProjectVersion(DataSourceTransaction tx) {
        return readMetaKey(tx, KEY_VERSION).ifOk(meta -> Result.ok(meta.getLong(KEY_VERSION)));
    }

    public static Result<None, DSErr> writeProjectVersion(DataSourceTransaction tx, long version) {
        return writeMeta(tx, KEY_VERSION, version);
    }

    public static Result<String, DSErr> readProjectType(DataSourceTransaction tx) {
        return readMetaKey(tx, KEY_TYPE).ifOk(meta -> Result.ok(meta.getString(KEY_TYPE)));
    }

    public static Result<None, DSErr> writeProjectType(DataSourceTransaction tx, String type) {
        return writeMeta(tx, KEY_TYPE, type);
    }

    public static Result<String, DSErr> readProjectName(DataSourceTransaction tx) {
        return readMetaKey(tx, KEY_NAME).ifOk(meta -> Result.ok(meta.getString(KEY_NAME)));
    }

    public static Result<None, DSErr> writeProjectName(DataSourceTransaction tx, String name) {
        return writeMeta(tx, KEY_NAME, name);
    }

    public static Result<None, DSErr> writeProjectStatus(DataSourceTransaction tx, DTProjectStatus.ProjectStatus status) {
        return writeMeta(tx, KEY_STATUS, status.name());
    }

    public static Result<None, DSErr> writeProjectCreatedAt(DataSourceTransaction tx, long time) {
        return writeMeta(tx, KEY_CREATED_AT, time);
    }

    public static Result<None, DSErr> writeProjectLastMod(DataSourceTransaction tx, long time) {
        return writeMeta(tx, KEY_LAST_MOD, time);
    }

    // ---------------------------------------------------------------- scrapers

    /**
     * A scraper that reads one JSON file of the project and turns it into a field. A missing file
     * gives none; the reader may also answer none.
     */
    public static <T extends Field> Scraper<T> createJsonScraper(Path path, String version,
                                                                 DTOFactory.DTOJSONSerializer<T> serializer,
                                                                 Function<Optional<T>, JSONObject> reader) {
        return new JsonScraper<>(path, version, serializer, reader);
    }

    public static Scraper<DTVersion> createProjectVersionScraper() {
        return createMetaScraper("meta:" + KEY_VERSION, KEY_VERSION, S_VERSION,
                meta -> new DTVersion(meta.getLong(KEY_VERSION)));
    }

    public static Scraper<DTProjectType> createProjectTypeScraper() {
        return createMetaScraper("meta:" + KEY_TYPE, KEY_TYPE, S_TYPE, meta -> new DTProjectType(meta.getString(KEY_TYPE)));
    }

    public static Scraper<DTDisplayName> createProjectNameScraper() {
        return createMetaScraper("meta:" + KEY_NAME, KEY_NAME, S_NAME,
                meta -> new DTDisplayName(meta.getString(KEY_NAME)));
    }

    public static Scraper<DTProjectStatus> createProjectStatusScraper() {
        return createMetaScraper("meta:" + KEY_STATUS, KEY_STATUS, S_STATUS,
                meta -> new DTProjectStatus(DTProjectStatus.ProjectStatus.valueOf(meta.getString(KEY_STATUS))));
    }

    public static Scraper<DTProjectCreatedAt> createProjectCreatedAtScraper() {
        return createMetaScraper("meta:" + KEY_CREATED_AT, KEY_CREATED_AT, S_CREATED_AT,
                meta -> new DTProjectCreatedAt(meta.getLong(KEY_CREATED_AT)));
    }

    public static Scraper<DTLastMod> createProjectLastModScraper() {
        return createMetaScraper("meta:" + KEY_LAST_MOD, KEY_LAST_MOD, S_LAST_MOD,
                meta -> new DTLastMod(meta.getLong(KEY_LAST_MOD)));
    }

    /**
     * The identity of a scraper within an index definition: its source, its version and the field
     * it writes. A changed scraper thus changes the definition's revision.
     */
    public static String uniqueId(Scraper<?> scraper) {
        String source = scraper instanceof AbsScraper ? ((AbsScraper<?>) scraper).mSource : scraper.getClass().getName();
        return source + "|" + scraper.getVersion() + "|" + scraper.getSerializer().getFieldName();
    }

    private static <T extends Field> Scraper<T> createMetaScraper(String source, String key,
                                                                  DTOFactory.DTOJSONSerializer<T> serializer,
                                                                  Function<T, JSONObject> reader) {
        return new AbsScraper<T>(source, "1", serializer) {
            @Override
            public Result<Optional<T>, DSErr> scrape(DataSourceTransaction transaction) {
                return readMeta(transaction).ifOk(meta -> {
                    if (!meta.has(key)) {
                        return Result.ok(Optional.<T>none());
                    }
                    try {
                        return Result.ok(Optional.some(reader.apply(meta)));
                    } catch (RuntimeException e) {
                        return Result.err(DSErr.auto(e));
                    }
                });
            }
        };
    }

    private abstract static class AbsScraper<T extends Field> implements Scraper<T> {
        final String mSource;
        private final String mVersion;
        private final DTOFactory.DTOJSONSerializer<T> mSerializer;

        AbsScraper(String source, String version, DTOFactory.DTOJSONSerializer<T> serializer) {
            mSource = source;
            mVersion = version;
            mSerializer = serializer;
        }

        @Override
        public String getVersion() {
            return mVersion;
        }

        @Override
        public DTOFactory.DTOJSONSerializer<T> getSerializer() {
            return mSerializer;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AbsScraper && uniqueId(this).equals(uniqueId((AbsScraper<?>) o));
        }

        @Override
        public int hashCode() {
            return uniqueId(this).hashCode();
        }
    }

    private static final class JsonScraper<T extends Field> extends AbsScraper<T> {
        private final Path mPath;
        private final Function<Optional<T>, JSONObject> mReader;

        JsonScraper(Path path, String version, DTOFactory.DTOJSONSerializer<T> serializer,
                    Function<Optional<T>, JSONObject> reader) {
            super("json:" + path, version, serializer);
            mPath = path;
            mReader = reader;
        }

        @Override
        public Result<Optional<T>, DSErr> scrape(DataSourceTransaction transaction) {
            Result<Boolean, DSErr> exists = DS.exists(transaction, mPath);
            if (exists.hasErr()) {
                return Result.castErr(exists);
            }
            if (!exists.get()) {
                return Result.ok(Optional.none());
            }
            return DS.readUTF8(transaction, mPath).ifOk(text -> {
                try {
                    return Result.ok(mReader.apply(new JSONObject(text)));
                } catch (RuntimeException e) {
                    return Result.err(DSErr.auto(e));
                }
            });
        }
    }
}
