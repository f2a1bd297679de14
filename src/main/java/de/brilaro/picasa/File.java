package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * A photo: its content URL, pixel size and byte size, plus the meta data when read from its own
 * feed.
 */
public class File extends Node {
    private MetaData mMetaData;

    File(Session session, JSONObject json, String url) {
        super(session, json, url);
    }

    @Override
    public NodeKind getKind() {
        return NodeKind.PHOTO;
    }

    void setMetaData(MetaData metaData) {
        mMetaData = metaData;
    }

    /**
     * Null unless the photo was read through its own feed.
     */
    public MetaData getMetaData() {
        return mMetaData;
    }

    /**
     * The URL of the full image (media:group/media:content), null when absent.
     */
    public String getContentUrl() {
        JSONObject group = mJson.optJSONObject("media$group");
        if (group == null) {
            return null;
        }
        JSONArray content = group.optJSONArray("media$content");
        if (content == null || content.length() == 0) {
            return null;
        }
        return content.getJSONObject(0).optString("url", null);
    }

    public int getWidth() {
        return mSession.parseIntOpt(text(mJson, "gphoto$width"), 0);
    }

    public int getHeight() {
        return mSession.parseIntOpt(text(mJson, "gphoto$height"), 0);
    }

    public long getSize() {
        return mSession.parseIntOpt(text(mJson, "gphoto$size"), 0);
    }
}
