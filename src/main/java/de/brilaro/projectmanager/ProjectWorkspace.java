package de.brilaro.projectmanager;

import de.brilaro.projectmanager.legacy.Project;

import java.util.Map;

/**
 * The workspace the older, VFS-based project managers keep their projects in.
 */
public interface ProjectWorkspace {

    /**
     * A new empty project of the manager with the given id and metadata.
     */
    ProjectSummary createEmptyProject(String managerId, Map<String, String> metadata) throws WorkspaceException;

    ProjectSource getProjectSource(String projectId) throws WorkspaceException;

    /**
     * Opens the project with the document its manager reads.
     */
    <T> Project<T> loadProject(String projectId) throws WorkspaceException;
}
