package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Whether the project index could read a project: OK, LOCKED (in use elsewhere) or DAMAGED.
 */
public class DTProjectHealthStatus extends ImmutableDataTransfer<DTProjectHealthStatus.ProjectHealthStatus> {
    public enum ProjectHealthStatus {
        OK,
        LOCKED,
        DAMAGED
    }

    public DTProjectHealthStatus(ProjectHealthStatus value) {
        super(value);
    }

    @Override
    public DTProjectHealthStatus setValue(ProjectHealthStatus value) {
        return new DTProjectHealthStatus(value);
    }
}
