/*
 * Offers the device media store as the albums source, with a DataSourceMediaStore that is built
 * from the stored context when the base class asks for it. It needs no login, reports a metadata
 * API, and keeps the base class root directory.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

import std.Result;
import std.concurrent.Task;

public class SourceAlbums extends BaseSource<DataSourceMediaStore> {

    public static final String ID = "SourceAlbums";
    private final Context mContext;


    public SourceAlbums(Context context) {
        super("mediastore", R.string.filepicker_adaptersources_albums, R.drawable.mvw_filepicker_albums_enabled);
        mContext = context;
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        return new DataSourceMediaStore(mContext);
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        // No login is needed, so the provider is ignored and an already finished task holding true
        // is returned.
        return Task.create(Result.ok(true));
    }


    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public int getPreferredLocation() {
        // Lowest of the values used here: camera roll returns 1 and explorer 2.
        return 0;
    }

}
