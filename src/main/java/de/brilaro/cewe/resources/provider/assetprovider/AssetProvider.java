package de.brilaro.cewe.resources.provider.assetprovider;

import std.datasource.DataSource;

/**
 * Assets imported into the resource set, read through a data source.
 */
public interface AssetProvider {
    DataSource getRoot();
}
