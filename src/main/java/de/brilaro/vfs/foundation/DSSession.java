package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Session is a key value store.
 */
public class DSSession implements Serializable, Jsonable {

    /**
     * TreeMap keeps keys sorted, so putAsJson writes them in key order, and a null key is
     * rejected.
     */
    private Map<String, String> mMap;

    public DSSession() {
        this(new TreeMap<String, String>());
    }

    private DSSession(Map<String, String> map) {
        mMap = map;
    }

    /**
     * Copies the map at call time, so later changes to the source do not show. put, clear, putAll
     * and getFromJson on the result throw UnsupportedOperationException.
     */
    public static DSSession unmodifiableSession(DSSession session) {
        Map<String, String> mapCopy = new TreeMap<String, String>(session.mMap);
        return new DSSession(Collections.unmodifiableMap(mapCopy));
    }

    /**
     * Puts an String key/value session into the store
     *
     * @param key   the key to store
     * @param value the value
     */
    public void put(String key, String value) {
        mMap.put(key, value);
    }

    /**
     * Retrieve the value of an key in session store.
     *
     * @param key          the key to find
     * @param defaultValue a fallback value as default for unknown key
     * @return the corresponding value
     */
    public String get(String key, String defaultValue) {
        // The containsKey check means a key stored with a null value returns null rather than the
        // default.
        if (mMap.containsKey(key)) {
            return mMap.get(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Clear all entries from this session
     */
    public void clear() {
        mMap.clear();
    }

    /**
     * Read all session entries from given {@link DSSession} object
     *
     * @param session the session to read from
     */
    public void putAll(DSSession session) {
        mMap.putAll(session.mMap);
    }

    @Override
    public void putAsJson(JSONObject object) {
        for (Map.Entry<String, String> entry : mMap.entrySet()) {
            object.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void getFromJson(JSONObject object) {
        // Replaces the whole content, so keys missing from the JSON object are dropped.
        mMap.clear();
        Set<String> keys = object.keySet();
        for (String key : keys) {
            mMap.put(key, object.optString(key));
        }
    }
}
