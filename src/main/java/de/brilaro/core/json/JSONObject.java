package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object with org.json's API whose failures are unchecked {@link JSONException}s. It wraps an
 * org.json object: nested objects and arrays handed out share their content with this one.
 */
public class JSONObject {

    public static final Object NULL = org.json.JSONObject.NULL;

    final org.json.JSONObject mObj;

    public JSONObject() {
        mObj = new org.json.JSONObject();
    }

    public JSONObject(String json) {
        this(new JSONTokener(json));
    }

    public JSONObject(JSONTokener tokener) {
        try {
            mObj = new org.json.JSONObject(tokener.mTokener);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject(Map<?, ?> map) {
        this();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    JSONObject(org.json.JSONObject obj) {
        mObj = obj;
    }

    /**
     * Parses a JSON object from a UTF-8 stream; the stream is read to its end but not closed.
     */
    public static JSONObject read(InputStream in) {
        return new JSONObject(new JSONTokener(in));
    }

    static Object wrapValue(Object v) {
        if (v instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) v);
        }
        if (v instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) v);
        }
        return v;
    }

    static Object unwrapValue(Object v) {
        if (v instanceof JSONObject) {
            return ((JSONObject) v).mObj;
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).mArr;
        }
        if (v instanceof Collection) {
            return new JSONArray((Collection<?>) v).mArr;
        }
        if (v instanceof Map) {
            return new JSONObject((Map<?, ?>) v).mObj;
        }
        return v;
    }

    public JSONObject put(String name, Object value) {
        try {
            mObj.put(name, unwrapValue(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }

    public Object remove(String name) {
        return wrapValue(mObj.remove(name));
    }

    public boolean has(String name) {
        return mObj.has(name);
    }

    public boolean isNull(String name) {
        return mObj.isNull(name);
    }

    public int length() {
        return mObj.length();
    }

    @SuppressWarnings("unchecked")
    public Iterator<String> keys() {
        return mObj.keys();
    }

    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<>();
        for (Iterator<String> it = keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    public JSONArray names() {
        if (length() == 0) {
            return null;
        }
        return new JSONArray(new ArrayList<>(keySet()));
    }

    public Object get(String name) {
        try {
            return wrapValue(mObj.get(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object opt(String name) {
        return wrapValue(mObj.opt(name));
    }

    public String getString(String name) {
        try {
            return mObj.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String optString(String name) {
        return mObj.optString(name);
    }

    public String optString(String name, String fallback) {
        return mObj.optString(name, fallback);
    }

    public int getInt(String name) {
        try {
            return mObj.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int optInt(String name) {
        return mObj.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return mObj.optInt(name, fallback);
    }

    public long getLong(String name) {
        try {
            return mObj.getLong(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long optLong(String name) {
        return mObj.optLong(name);
    }

    public long optLong(String name, long fallback) {
        return mObj.optLong(name, fallback);
    }

    public double getDouble(String name) {
        try {
            return mObj.getDouble(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double optDouble(String name) {
        return mObj.optDouble(name);
    }

    public double optDouble(String name, double fallback) {
        return mObj.optDouble(name, fallback);
    }

    public boolean getBoolean(String name) {
        try {
            return mObj.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean optBoolean(String name) {
        return mObj.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mObj.optBoolean(name, fallback);
    }

    public JSONObject getJSONObject(String name) {
        try {
            return new JSONObject(mObj.getJSONObject(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(String name) {
        org.json.JSONObject o = mObj.optJSONObject(name);
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray getJSONArray(String name) {
        try {
            return new JSONArray(mObj.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray optJSONArray(String name) {
        org.json.JSONArray a = mObj.optJSONArray(name);
        return a == null ? null : new JSONArray(a);
    }

    /**
     * Writes the JSON text as UTF-8 into the stream (not closed).
     */
    public void write(OutputStream out) throws IOException {
        out.write(toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public String toString() {
        return mObj.toString();
    }

    public String toString(int indentSpaces) {
        try {
            return mObj.toString(indentSpaces);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
