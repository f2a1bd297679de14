/*
 * Offers the local file system as a source under the "local-fs" tag, through a VFSUnix data source
 * built over the SD-card children provider. Unlike the media store sources it has no metadata API.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;

import std.Result;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.ProviderLocalChildrenSDCard;
import std.datasource.implementations.VFSUnix;

public class SourceExplorer extends BaseSource<VFSUnix> {


    public static final String ID = "SourceExplorer";
    public SourceExplorer() {
        super("local-fs", R.string.filepicker_adaptersources_explorer, R.drawable.mvw_filepicker_explorer);
    }

    @Override
    protected VFSUnix createDataSource() {
        return new VFSUnix(new ProviderLocalChildrenSDCard());
    }

    @Override
    public Id getRootDirectory() {
        // Keeps the base class root unchanged; no folder lookup is done here.
        return super.getRootDirectory();
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        // Local storage needs no login, so the task is already finished with true.
        return Task.create(Result.ok(true));
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 2;
    }

}
