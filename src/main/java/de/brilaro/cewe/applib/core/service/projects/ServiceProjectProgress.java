package de.brilaro.cewe.applib.core.service.projects;

/**
 * Broadcast of a project's job progress, published under ServiceProjects.getBroadcastingId.
 */
public interface ServiceProjectProgress {
    /**
     * @param progress 0..1, -1 for a canceled job
     */
    void onProgress(String projectId, QueueJobKind kind, float progress);

    void onStatusChanged(String projectId, QueueJobKind kind, QueueJobStatus status);
}
