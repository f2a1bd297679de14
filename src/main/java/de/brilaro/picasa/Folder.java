package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's root feed (albums) or an album feed (photos).
 */
public class Folder extends Node {
    Folder(Session session, JSONObject feed, String url) {
        super(session, feed, url);
    }

    @Override
    public NodeKind getKind() {
        NodeKind k = kindOf(mJson);
        return k == null ? NodeKind.ROOT : k;
    }

    public int getPhotoCount() {
        String n = text(mJson, "gphoto$numphotos");
        Integer v = mSession.parseIntOpt(n, null);
        return v == null ? getEntries().size() : v;
    }

    /**
     * The feed's entries: albums become folders (to be loaded from their feed link), photos files.
     */
    public List<Node> getEntries() {
        List<Node> res = new ArrayList<>();
        JSONArray entries = mJson.optJSONArray("entry");
        if (entries == null) {
            return res;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            NodeKind k = kindOf(e);
            if (k == NodeKind.PHOTO) {
                res.add(new File(mSession, e, feedLink(e)));
            } else if (k == NodeKind.ALBUM) {
                res.add(new Folder(mSession, e, feedLink(e)));
            }
        }
        return res;
    }
}
