/*
 * Offers the media store as the camera roll source and picks its root folder from the media
 * store's top-level folders. getRootDirectory queries the children of the empty root id once,
 * matches display names in a fixed priority order, and caches the chosen id in mRootDirectory. If
 * nothing matches it falls back to the base class root, so later calls return the cached id
 * without a new query.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

import java.util.List;

import std.Result;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class SourceCameraRoll extends BaseSource<DataSourceMediaStore> {

    public static final String ID = "SourceCameraRoll";

    private final Context mContext;

    /**
     * Cached result of getRootDirectory; stays null until a folder is matched or the base class
     * fallback is stored.
     */
    private Id mRootDirectory = null;


    public SourceCameraRoll(Context context) {
        super("mediastore", R.string.filepicker_adaptersources_cameraroll, R.drawable.mvw_filepicker_cameraroll_enabled);
        mContext = context;
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        return new DataSourceMediaStore(mContext);
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        return Task.create(Result.ok(true));
    }

    @Override
    public Id getRootDirectory() {

        // Once set, the cached id is returned and the data source is not queried again.
        if (mRootDirectory != null) {
            return mRootDirectory;
        }

        // Lists the children of this data source's empty root id and projects only id and display
        // name, run with no isolation.
        Result<List<DTO>, DSErr> dirs = getDataSource().execute(DataSource.IsolationLevel.None, parameter -> {
            DSQuery.Query q = Queries.
                    getMaster(QueryByFilterIdChildren.class).
                    create(DSQuery.ProjectionBuilder.select(DTId.class, DTDisplayName.class), Id.createEmpty(getDataSource().getId()));

            return DS.query(getDataSource(), q);
        });

        if (dirs.isOk()) {
            List<DTO> result = dirs.get();

            // Each pass runs only if the earlier ones found nothing, so an exact "Camera" beats
            // "DCIM", which beats "pictures" in any letter case. The loops don't break, so within
            // a pass the last matching entry is kept.
            if (mRootDirectory == null)
                for (DTO dto : result) {
                    if (dto.get(DTDisplayName.class).get().equals("Camera")) {
                        mRootDirectory = dto.get(DTId.class).get();
                    }
                }

            if (mRootDirectory == null)
                for (DTO dto : result) {
                    if (dto.get(DTDisplayName.class).get().equals("DCIM")) {
                        mRootDirectory = dto.get(DTId.class).get();
                    }
                }


            if (mRootDirectory == null)
                for (DTO dto : result) {
                    if (dto.get(DTDisplayName.class).get().toLowerCase().equals("pictures")) {
                        mRootDirectory = dto.get(DTId.class).get();
                    }
                }
        }

        // Reached when the query failed or no name matched; the base class root is cached too, so
        // the query is not repeated.
        if (mRootDirectory == null) {
            mRootDirectory = super.getRootDirectory();
        }
        return mRootDirectory;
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
        // Places the camera roll between albums (0) and explorer (2).
        return 1;
    }

}
