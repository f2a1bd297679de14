package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The commit of the cloud copy the project was last synchronised with.
 */
public class DTRemoteProjectCommitHash extends ImmutableDataTransfer<String> {
    public DTRemoteProjectCommitHash(String value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<String> setValue(String value) {
        return new DTRemoteProjectCommitHash(value);
    }
}
