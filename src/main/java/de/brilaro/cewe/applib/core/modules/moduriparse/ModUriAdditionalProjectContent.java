package de.brilaro.cewe.applib.core.modules.moduriparse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a deep link into the editor gives for the new project (the "content" JSON of the link): a design style and
 * per page a template, a background, texts and images, e.g.
 * {"style":"125105","pages":[{"template":"t1","background":"b1","texts":["Hello"],"images":["id1"]}]}.
 */
public class ModUriAdditionalProjectContent {

    /** One page of the content. */
    public static class Page {
        private final String   mTemplate;
        private final String   mBackground;
        private final String[] mTexts;
        private final String[] mImages;

        Page(JSONObject o) throws JSONException {
            mTemplate = o.has("template") ? o.getString("template") : null;
            mBackground = o.has("background") ? o.getString("background") : null;
            mTexts = strings(o.optJSONArray("texts"));
            mImages = strings(o.optJSONArray("images"));
        }

        public String getTemplate() {
            return mTemplate;
        }

        public String getBackground() {
            return mBackground;
        }

        public String[] getTexts() {
            return mTexts;
        }

        public String[] getImages() {
            return mImages;
        }
    }

    private final String mStyle;
    private final Page[] mPages;

    /**
     * @throws JSONException when the text is no JSON object or a field has the wrong type
     */
    public ModUriAdditionalProjectContent(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mStyle = o.has("style") ? o.getString("style") : null;
        JSONArray pages = o.optJSONArray("pages");
        if (pages == null) {
            mPages = null;
        } else {
            mPages = new Page[pages.length()];
            for (int i = 0; i < pages.length(); i++) {
                mPages[i] = new Page(pages.getJSONObject(i));
            }
        }
    }

    private static String[] strings(JSONArray a) throws JSONException {
        if (a == null) {
            return new String[0];
        }
        String[] s = new String[a.length()];
        for (int i = 0; i < a.length(); i++) {
            s[i] = a.getString(i);
        }
        return s;
    }

    /**
     * @return the design style id, null when the link names none
     */
    public String getStyle() {
        return mStyle;
    }

    /**
     * @return the pages, null when the link gives none
     */
    public Page[] getPages() {
        return mPages;
    }
}
