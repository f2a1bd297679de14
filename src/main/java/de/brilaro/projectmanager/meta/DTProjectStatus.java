package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The user-facing state of a project: shown normally or hidden.
 */
public class DTProjectStatus extends ImmutableDataTransfer<DTProjectStatus.ProjectStatus> {
    public enum ProjectStatus {
        Normal,
        Hidden
    }

    public DTProjectStatus(ProjectStatus value) {
        super(value);
    }

    @Override
    public DTProjectStatus setValue(ProjectStatus value) {
        return new DTProjectStatus(value);
    }
}
