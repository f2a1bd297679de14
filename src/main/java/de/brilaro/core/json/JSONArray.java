package de.brilaro.core.json;

import java.util.Collection;

/**
 * A JSON array with org.json's API whose failures are unchecked {@link JSONException}s; see
 * {@link JSONObject}.
 */
public class JSONArray {

    final org.json.JSONArray mArr;

    public JSONArray() {
        mArr = new org.json.JSONArray();
    }

    public JSONArray(String json) {
        this(new JSONTokener(json));
    }

    public JSONArray(JSONTokener tokener) {
        try {
            mArr = new org.json.JSONArray(tokener.mTokener);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray(Collection<?> values) {
        this();
        if (values != null) {
            for (Object v : values) {
                put(v);
            }
        }
    }

    JSONArray(org.json.JSONArray arr) {
        mArr = arr;
    }

    public int length() {
        return mArr.length();
    }

    public JSONArray put(Object value) {
        mArr.put(JSONObject.unwrapValue(value));
        return this;
    }

    public JSONArray put(boolean value) {
        return put((Object) value);
    }

    public JSONArray put(int value) {
        return put((Object) value);
    }

    public JSONArray put(long value) {
        return put((Object) value);
    }

    public JSONArray put(double value) {
        try {
            mArr.put(value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray put(int index, Object value) {
        try {
            mArr.put(index, JSONObject.unwrapValue(value));
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object get(int index) {
        try {
            return JSONObject.wrapValue(mArr.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object opt(int index) {
        return JSONObject.wrapValue(mArr.opt(index));
    }

    public boolean isNull(int index) {
        return mArr.isNull(index);
    }

    public String getString(int index) {
        try {
            return mArr.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String optString(int index) {
        return mArr.optString(index);
    }

    public String optString(int index, String fallback) {
        return mArr.optString(index, fallback);
    }

    public int getInt(int index) {
        try {
            return mArr.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int optInt(int index) {
        return mArr.optInt(index);
    }

    public long getLong(int index) {
        try {
            return mArr.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long optLong(int index) {
        return mArr.optLong(index);
    }

    public double getDouble(int index) {
        try {
            return mArr.getDouble(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double optDouble(int index) {
        return mArr.optDouble(index);
    }

    public boolean getBoolean(int index) {
        try {
            return mArr.getBoolean(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean optBoolean(int index) {
        return mArr.optBoolean(index);
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(mArr.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject o = mArr.optJSONObject(index);
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray getJSONArray(int index) {
        try {
            return new JSONArray(mArr.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray optJSONArray(int index) {
        org.json.JSONArray a = mArr.optJSONArray(index);
        return a == null ? null : new JSONArray(a);
    }

    public Object remove(int index) {
        return JSONObject.wrapValue(mArr.remove(index));
    }

    @Override
    public String toString() {
        return mArr.toString();
    }

    public String toString(int indentSpaces) {
        try {
            return mArr.toString(indentSpaces);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
