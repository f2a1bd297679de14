package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A design element as the online-assets API describes it (GET designElements/{id}): id, name,
 * tags, the articles it fits, its ranking and the number of style previews per orientation
 * (tags "style_preview_count-&lt;orientation&gt;-&lt;n&gt;").
 */
public final class DesignElement {
    private final JSONObject mJson;

    public DesignElement(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.has("id") ? String.valueOf(mJson.get("id")) : null;
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public boolean isVisible() {
        return mJson.optBoolean("visible", true);
    }

    public int getScore() {
        return mJson.optInt("score", 0);
    }

    public int getCustomScore() {
        return mJson.optInt("customScore", 0);
    }

    /**
     * Null when the element names no articles.
     */
    public List<DesignElementArticle> getArticles() {
        JSONArray arr = mJson.optJSONArray("articles");
        if (arr == null) {
            return null;
        }
        List<DesignElementArticle> res = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            res.add(new DesignElementArticle(arr.getJSONObject(i)));
        }
        return res;
    }

    public List<String> getTags() {
        JSONArray arr = mJson.optJSONArray("tags");
        if (arr == null) {
            return Collections.emptyList();
        }
        List<String> res = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            res.add(arr.getString(i));
        }
        return res;
    }

    /**
     * The tags that count style previews, e.g. "style_preview_count-portrait-3".
     */
    public List<String> getStylePreviewCounts() {
        List<String> res = new ArrayList<>();
        for (String tag : getTags()) {
            if (tag.startsWith("style_preview_count-")) {
                res.add(tag);
            }
        }
        return res;
    }

    public JSONObject toJson() {
        return mJson;
    }
}
