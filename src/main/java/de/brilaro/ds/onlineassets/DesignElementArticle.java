package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

/**
 * An article (product) a design element is made for.
 */
public final class DesignElementArticle {
    private final String mId;

    DesignElementArticle(JSONObject json) {
        mId = json.has("id") ? String.valueOf(json.get("id")) : null;
    }

    public String getId() {
        return mId;
    }
}
