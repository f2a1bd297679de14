package de.brilaro.cewe.resources.provider.assetprovider;


import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.implementations.DSZipFileRead;

/**
 * The imported assets folder (files and zips named by their MD5, index.json) as a read-only data
 * source with the id "assets".
 */
public class VFSReadZipResources implements DataSource {

    private final DSZipFileRead mFolder;

    public VFSReadZipResources(java.io.File zipRoot) {
        try {
            mFolder = new DSZipFileRead("assets", zipRoot);
        } catch (Exception e) {
            throw new IllegalStateException("cannot open the assets in " + zipRoot, e);
        }
    }

    @Override
    public String getId() {
        return mFolder.getId();
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, std.Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        return mFolder.execute(isolationLevel, fn);
    }
}
