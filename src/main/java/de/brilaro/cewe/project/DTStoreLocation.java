package de.brilaro.cewe.project;

import de.brilaro.cewe.xtci.model.StoreLocation;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The photo store chosen for picking up the project's order.
 */
public class DTStoreLocation extends ImmutableDataTransfer<StoreLocation> {
    public DTStoreLocation(StoreLocation value) {
        super(value);
    }

    @Override
    public ImmutableDataTransfer<StoreLocation> setValue(StoreLocation value) {
        return new DTStoreLocation(value);
    }
}
