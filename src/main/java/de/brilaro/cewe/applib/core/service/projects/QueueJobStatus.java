package de.brilaro.cewe.applib.core.service.projects;

/**
 * The state of a queued project job.
 */
public enum QueueJobStatus {
    WAIT,
    PROCESSING,
    SUCCESS,
    FAILED,
    CANCELLED
}
