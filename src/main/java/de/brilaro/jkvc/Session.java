package de.brilaro.jkvc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access to the key-value store of one alias, see {@link SessionManager#createSession(String)}. Each key holds an
 * {@link Entry}'s fields.
 */
public class Session {

    private final Map<String, Object> mStore;
    private boolean mClosed;

    Session(Map<String, Object> store) {
        mStore = store;
    }

    /**
     * @return the fields stored under the key, or null if the key is absent
     */
    @SuppressWarnings("unchecked")
    public Result get(String key) {
        checkOpen();
        Object v = mStore.get(key);
        if (!(v instanceof Map)) {
            return null;
        }
        synchronized (v) {
            return new Result(new LinkedHashMap<>((Map<String, Object>) v));
        }
    }

    /**
     * Stores the entry's fields under the key, replacing what was there.
     */
    public void put(String key, Entry entry) {
        checkOpen();
        synchronized (mStore) {
            mStore.put(key, new LinkedHashMap<>(entry.mFields));
        }
    }

    /**
     * Stores the entry's fields under the key, keeping the other fields already there.
     */
    @SuppressWarnings("unchecked")
    public void merge(String key, Entry entry) {
        checkOpen();
        synchronized (mStore) {
            Object v = mStore.get(key);
            Map<String, Object> fields = v instanceof Map ? new LinkedHashMap<>((Map<String, Object>) v) : new LinkedHashMap<>();
            fields.putAll(entry.mFields);
            mStore.put(key, fields);
        }
    }

    public void remove(String key) {
        checkOpen();
        mStore.remove(key);
    }

    public void close() {
        mClosed = true;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("session is closed");
        }
    }
}
