package de.brilaro.core.collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.LoggerFactory;

import de.brilaro.core.json.JSONObject;

/**
 * A string map of settings with typed access through {@link #getEntry(String)}, kept in a properties file:
 * {@link #loadOrCreate(File)} reads it, {@link #commit()} writes the current values back. Each key may have a
 * default, which an entry gives while no value is set.
 */
public class TypedMap {

    private final File mFile;
    private final Map<String, String> mValues = new HashMap<>();
    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<Class<?>, Object> mDefaultObjects = new HashMap<>();

    private TypedMap(File file) {
        mFile = file;
    }

    /**
     * Reads the map from the file; a missing or unreadable file gives an empty map bound to it.
     */
    public static TypedMap loadOrCreate(File file) {
        TypedMap map = new TypedMap(file);
        if (file.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                LoggerFactory.getLogger(TypedMap.class).warn("cannot read {}, starting empty", file, e);
            }
            for (String key : p.stringPropertyNames()) {
                map.mValues.put(key, p.getProperty(key));
            }
        }
        return map;
    }

    /**
     * @return a copy of the values and defaults which is not bound to a file
     */
    public static TypedMap copy(TypedMap src) {
        TypedMap map = new TypedMap(null);
        synchronized (src) {
            map.mValues.putAll(src.mValues);
            map.mDefaults.putAll(src.mDefaults);
            map.mDefaultObjects.putAll(src.mDefaultObjects);
        }
        return map;
    }

    public synchronized String get(String key) {
        return mValues.get(key);
    }

    /**
     * @param value null removes the value
     */
    public synchronized void put(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public synchronized void remove(String key) {
        mValues.remove(key);
    }

    /**
     * Removes every value (the defaults stay).
     */
    public synchronized void clear() {
        mValues.clear();
    }

    /**
     * @return the keys that have a value (a copy)
     */
    public synchronized Set<String> keys() {
        return new HashSet<>(mValues.keySet());
    }

    public Entry getEntry(String key) {
        return new Entry(key);
    }

    /**
     * @return the settings object of the contract (a {@link de.brilaro.property.Properties} contract) kept under the contract's name
     */
    public <T> PropertiesEntry<T> getProperties(Class<T> contract) {
        return new PropertiesEntry<>(contract);
    }

    /**
     * Writes the values to the file (through a temporary file, then renamed). A map without file keeps them in
     * memory only.
     */
    public void commit() throws IOException {
        if (mFile == null) {
            return;
        }
        Properties p = new Properties();
        synchronized (this) {
            p.putAll(mValues);
        }
        File parent = mFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(mFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        }
        if (!tmp.renameTo(mFile)) {
            mFile.delete();
            if (!tmp.renameTo(mFile)) {
                throw new IOException("cannot replace " + mFile);
            }
        }
    }

    /**
     * Typed view of one key.
     */
    public class Entry {
        private final String mKey;

        Entry(String key) {
            mKey = key;
        }

        /**
         * @return the stored value, or null
         */
        public String getValue() {
            return get(mKey);
        }

        public void setValue(String value) {
            put(mKey, value);
        }

        /** Removes the value; the default (if any) shows again. */
        public void clearValue() {
            remove(mKey);
        }

        /**
         * @return the stored value, or else the default
         */
        public String getDerivedValue() {
            synchronized (TypedMap.this) {
                String v = mValues.get(mKey);
                return v != null ? v : mDefaults.get(mKey);
            }
        }

        public void setDefaultValue(String value) {
            synchronized (TypedMap.this) {
                if (value == null) {
                    mDefaults.remove(mKey);
                } else {
                    mDefaults.put(mKey, value);
                }
            }
        }

        public void setString(String value) {
            setValue(value);
        }

        /**
         * @return the derived value as boolean, false if there is none
         */
        public Boolean getBoolean() {
            return Boolean.parseBoolean(getDerivedValue());
        }

        public Boolean getBoolean(boolean fallback) {
            String v = getDerivedValue();
            return v == null ? fallback : Boolean.parseBoolean(v);
        }

        public void setBoolean(boolean value) {
            setValue(Boolean.toString(value));
        }

        /**
         * @return the derived value as integer, null if there is none
         */
        public Integer getInteger() {
            String v = getDerivedValue();
            return v == null ? null : Integer.valueOf(v.trim());
        }

        public Integer getInteger(int fallback) {
            Integer v = getInteger();
            return v == null ? fallback : v;
        }

        public void setInteger(int value) {
            setValue(Integer.toString(value));
        }

        /**
         * Stores the date as milliseconds since 1970.
         */
        public void setDate(Date date) {
            setValue(date == null ? null : Long.toString(date.getTime()));
        }
    }

    /**
     * A settings object stored as JSON under the name of its contract, with defaults for when nothing is stored.
     */
    public class PropertiesEntry<T> {
        private final Class<T> mContract;

        PropertiesEntry(Class<T> contract) {
            mContract = contract;
        }

        /**
         * @return a copy of the defaults (new: the contract's declared defaults)
         */
        public T getDefaults() {
            T defaults;
            synchronized (TypedMap.this) {
                defaults = mContract.cast(mDefaultObjects.get(mContract));
            }
            return defaults == null ? de.brilaro.property.Properties.create(mContract) : de.brilaro.property.Properties.createCopy(defaults);
        }

        public void setDefaults(T defaults) {
            synchronized (TypedMap.this) {
                mDefaultObjects.put(mContract, de.brilaro.property.Properties.createCopy(defaults));
            }
        }

        /**
         * @return the stored settings, or else a copy of the defaults
         */
        public T load() {
            String json = get(mContract.getName());
            if (json == null) {
                return getDefaults();
            }
            return de.brilaro.property.Properties.readJson(mContract, new JSONObject(json));
        }
    }
}
