package std.datasource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.brilaro.core.json.JSONObject;
import std.Function;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Turns DTOs into JSON and back, one registered serializer per field type. Fields without a
 * serializer are left out of the JSON.
 */
public final class DTOFactory {
    private static final String KEY_DATASOURCE = "_ds";
    private static final DTOFactory sFactory = new DTOFactory();

    private final Map<Class<?>, DTOJSONSerializer<?>> mByType = new ConcurrentHashMap<>();
    private final Map<String, DTOJSONSerializer<?>> mByName = new ConcurrentHashMap<>();

    /**
     * Reads and writes one field type under one JSON key.
     */
    public interface DTOJSONSerializer<F extends Field> {
        Class<F> getType();

        String getFieldName();

        /**
         * @return makes the field of its value
         */
        Function getFactory();

        /**
         * @return the field, null if the JSON has none
         */
        F read(JSONObject json);

        void write(F field, JSONObject json);
    }

    /**
     * A serializer for a type, a key and a factory making the field of its value.
     */
    public abstract static class AbsDTOJS<F extends Field> implements DTOJSONSerializer<F> {
        private final Class<F> mType;
        private final String mName;
        private final Function mFactory;

        public AbsDTOJS(Class<F> type, String name, Function factory) {
            mType = type;
            mName = name;
            mFactory = factory;
        }

        @Override
        public Class<F> getType() {
            return mType;
        }

        @Override
        public String getFieldName() {
            return mName;
        }

        @Override
        public Function getFactory() {
            return mFactory;
        }
    }

    /**
     * A serializer of a field whose value is a string.
     */
    public static class DTOJSString<F extends Field> extends AbsDTOJS<F> {
        public DTOJSString(Class<F> type, String name, Function factory) {
            super(type, name, factory);
        }

        @SuppressWarnings("unchecked")
        @Override
        public F read(JSONObject json) {
            if (!json.has(getFieldName())) {
                return null;
            }
            return (F) getFactory().apply(json.getString(getFieldName()));
        }

        @Override
        public void write(F field, JSONObject json) {
            json.put(getFieldName(), String.valueOf(field.getValue()));
        }
    }

    /**
     * A serializer of a field whose value is a long.
     */
    static class DTOJSLong<F extends Field> extends AbsDTOJS<F> {
        DTOJSLong(Class<F> type, String name, Function factory) {
            super(type, name, factory);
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

    /**
     * A serializer of a field whose value is a pixel size, as "width x height".
     */
    static class DTOJSDimension<F extends Field> extends AbsDTOJS<F> {
        DTOJSDimension(Class<F> type, String name, Function factory) {
            super(type, name, factory);
        }

        @SuppressWarnings("unchecked")
        @Override
        public F read(JSONObject json) {
            if (!json.has(getFieldName())) {
                return null;
            }
            String[] wh = json.getString(getFieldName()).split("x");
            return (F) getFactory().apply(new DTPixelRotatedDimension.Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
        }

        @Override
        public void write(F field, JSONObject json) {
            DTPixelRotatedDimension.Dimension d = (DTPixelRotatedDimension.Dimension) field.getValue();
            json.put(getFieldName(), d.getWidth() + "x" + d.getHeight());
        }
    }

    private DTOFactory() {
        registerSerializer(new DTOJSString<>(DTId.class, "id", v -> new DTId(Id.parse((String) v).get())));
        registerSerializer(new DTOJSString<>(DTParentId.class, "parentId", v -> new DTParentId(Id.parse((String) v).get())));
        registerSerializer(new DTOJSString<>(DTPath.class, "path", v -> new DTPath(Path.parse((String) v).get())));
        registerSerializer(new DTOJSString<>(DTParentPath.class, "parentPath", v -> new DTParentPath(Path.parse((String) v).get())));
        registerSerializer(new DTOJSString<>(DTDisplayName.class, "displayName", v -> new DTDisplayName((String) v)));
        registerSerializer(new DTOJSString<>(DTRevision.class, "revision", v -> new DTRevision((String) v)));
        registerSerializer(new DTOJSString<>(DTHashMD5.class, "md5", v -> new DTHashMD5((String) v)));
        registerSerializer(new DTOJSString<>(DTEntryType.class, "entryType", v -> new DTEntryType(DTEntryType.EntryType.valueOf((String) v))));
        registerSerializer(new DTOJSLong<>(DTBlobSize.class, "blobSize", v -> new DTBlobSize((Long) v)));
        registerSerializer(new DTOJSLong<>(DTLastMod.class, "lastMod", v -> new DTLastMod((Long) v)));
        registerSerializer(new DTOJSLong<>(DTVersion.class, "version", v -> new DTVersion((Long) v)));
        registerSerializer(new DTOJSLong<>(DTTakenAt.class, "takenAt", v -> new DTTakenAt((Long) v)));
        registerSerializer(new DTOJSString<>(DTMimeType.class, "mimeType", v -> new DTMimeType(DTMimeType.MimeType.valueOf((String) v))));
        registerSerializer(new DTOJSString<>(DTLocalFile.class, "localFile", v -> new DTLocalFile(new File((String) v))));
        registerSerializer(new DTOJSDimension<>(DTPixelRotatedDimension.class, "pixelRotated", v -> new DTPixelRotatedDimension((DTPixelRotatedDimension.Dimension) v)));
        registerSerializer(new DTOJSDimension<>(DTPixelUnrotatedDimension.class, "pixelUnrotated", v -> new DTPixelUnrotatedDimension((DTPixelRotatedDimension.Dimension) v)));
    }

    public static DTOFactory getFactory() {
        return sFactory;
    }

    /**
     * Registers the serializer; one for the same type or key is replaced.
     */
    public void registerSerializer(DTOJSONSerializer<?> serializer) {
        mByType.put(serializer.getType(), serializer);
        mByName.put(serializer.getFieldName(), serializer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public JSONObject toJson(DTO dto) {
        JSONObject json = new JSONObject();
        json.put(KEY_DATASOURCE, dto.getDataSourceId());
        for (Map.Entry<Class<? extends Field>, ?> e : dto.getAbstractions()) {
            DTOJSONSerializer serializer = mByType.get(e.getKey());
            if (serializer != null) {
                serializer.write((Field) e.getValue(), json);
            }
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DTO fromJson(JSONObject json) {
        DTOBuilder builder = DTOBuilder.define(json.optString(KEY_DATASOURCE, null));
        for (DTOJSONSerializer serializer : mByName.values()) {
            Field field = serializer.read(json);
            if (field != null) {
                builder.put(serializer.getType(), field);
            }
        }
        return builder.create();
    }
}
