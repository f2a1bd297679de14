package de.brilaro.cewe.applib.core.service.projects;

/**
 * What a queued project job does.
 */
public enum QueueJobKind {
    PUSH,
    PULL,
    MERGE,
    CLONE,
    DELETE,
    EXPORT,
    RENAME,
    RESTORE,
    IMPORT_ALL,
    TERMINATE,
    UNKOWN
}
