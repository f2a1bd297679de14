/*
 * Names the nine kinds of project action, such as export, copy, upload and reorder.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum ProjectAction {
    EXPORT,
    IMPORT,
    RESTORE,
    COPY,
    UPLOAD,
    DOWNLOAD,
    REORDER,
    UPDATE_UP,
    UPDATE_DOWN
}
