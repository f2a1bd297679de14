package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * A node of the photo feeds (GData JSON, alt=json): the user's root, an album or a photo.
 */
public abstract class Node {
    public enum NodeKind {
        ROOT("http://schemas.google.com/photos/2007#user"),
        ALBUM("http://schemas.google.com/photos/2007#album"),
        PHOTO("http://schemas.google.com/photos/2007#photo");

        private final String mId;

        NodeKind(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        public static NodeKind fromId(String id) {
            for (NodeKind k : values()) {
                if (k.mId.equals(id)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("unknown kind " + id);
        }
    }

    protected final Session mSession;
    protected final JSONObject mJson;
    private final String mUrl;

    Node(Session session, JSONObject json, String url) {
        mSession = session;
        mJson = json;
        mUrl = url;
    }

    public abstract NodeKind getKind();

    /**
     * The feed URL this node was read from (or can be read from).
     */
    public String getUrl() {
        return mUrl;
    }

    public String getId() {
        return text(mJson, "id");
    }

    public String getTitle() {
        return text(mJson, "title");
    }

    /**
     * "updated" in milliseconds, 0 when absent or unreadable.
     */
    public long getUpdated() {
        return mSession.parseDateOptAsLong(text(mJson, "updated"), 0L);
    }

    /**
     * The "$t" text of a GData element, null when absent.
     */
    static String text(JSONObject o, String name) {
        JSONObject e = o.optJSONObject(name);
        return e == null ? null : e.optString("$t", null);
    }

    static NodeKind kindOf(JSONObject o) {
        JSONArray cats = o.optJSONArray("category");
        if (cats == null || cats.length() == 0) {
            return null;
        }
        try {
            return NodeKind.fromId(cats.getJSONObject(0).getString("term"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The href of the link with rel ...#feed, null when absent.
     */
    static String feedLink(JSONObject o) {
        JSONArray links = o.optJSONArray("link");
        if (links == null) {
            return null;
        }
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            if ("http://schemas.google.com/g/2005#feed".equals(l.optString("rel", null))) {
                return l.optString("href", null);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getKind() + " " + getTitle();
    }
}
