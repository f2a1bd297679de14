package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The id of the project's copy in the cloud store.
 */
public class DTRemoteProjectId extends ImmutableDataTransfer<String> {
    public DTRemoteProjectId(String value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<String> setValue(String value) {
        return new DTRemoteProjectId(value);
    }
}
