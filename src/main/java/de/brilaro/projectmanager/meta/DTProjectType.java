package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The model kind of a project, e.g. the kind a CWProject class declares.
 */
public class DTProjectType extends ImmutableDataTransfer<String> {
    public DTProjectType(String value) {
        super(value);
    }

    @Override
    public DTProjectType setValue(String value) {
        return new DTProjectType(value);
    }
}
