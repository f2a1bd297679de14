package de.brilaro.projectmanager;

import java.util.Collections;
import java.util.Map;

/**
 * A project of the older project managers as the workspace lists it: its id and metadata (e.g. TITLE).
 */
public class ProjectSummary {
    private final String mProjectId;
    private final Map<String, String> mMetadata;

    public ProjectSummary(String projectId, Map<String, String> metadata) {
        mProjectId = projectId;
        mMetadata = metadata == null ? Collections.<String, String>emptyMap() : metadata;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public Map<String, String> getMetadata() {
        return mMetadata;
    }
}
