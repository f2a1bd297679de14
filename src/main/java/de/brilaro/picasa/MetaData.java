package de.brilaro.picasa;

import de.brilaro.core.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The EXIF tags and the time taken of a photo, from its own feed.
 */
public class MetaData {
    private final Map<String, String> mExif = new TreeMap<>();
    private final long mTakenAt;

    MetaData(Session session, JSONObject json) {
        JSONObject feed = json.optJSONObject("feed");
        JSONObject src = feed != null ? feed : json;
        JSONObject tags = src.optJSONObject("exif$tags");
        if (tags != null) {
            for (String key : tags.keySet()) {
                JSONObject v = tags.optJSONObject(key);
                if (v != null && v.has("$t")) {
                    mExif.put(key.startsWith("exif$") ? key.substring(5) : key, v.optString("$t"));
                }
            }
        }
        mTakenAt = session.parseDateOptAsLong(Node.text(src, "gphoto$timestamp"), 0L);
    }

    /**
     * EXIF tag name (e.g. "make", "model") to value.
     */
    public Map<String, String> getExif() {
        return mExif;
    }

    public long getTakenAt() {
        return mTakenAt;
    }
}
