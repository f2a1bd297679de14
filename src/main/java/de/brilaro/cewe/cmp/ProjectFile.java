package de.brilaro.cewe.cmp;

import de.brilaro.core.json.JSONObject;

/**
 * A file stored with a cloud project (entry of projects/&lt;id&gt;/files). Reads "id", "title",
 * "name" (falls back to the title) and "size".
 */
public class ProjectFile {
    private final Session mSession;
    private final String mProjectId;
    private final String mId;
    private final String mTitle;
    private final String mName;
    private final long mFileSize;

    ProjectFile(Session session, String projectId, JSONObject json) {
        mSession = session;
        mProjectId = projectId;
        mId = json.getString("id");
        mTitle = json.optString("title", "");
        mName = json.optString("name", mTitle);
        mFileSize = json.optLong("size", -1);
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
