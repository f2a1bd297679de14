package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.List;

import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.Err;

/**
 * Registry of the photo sources the user can pick from.
 */
public interface ISourceManager {

    /** A photo source: a data source with a name, an icon, a root folder and a login. */
    interface ISource {
        /** Id of the source, e.g. "SourceAlbums". */
        String getId();

        /** Id of the data source behind it. */
        String getDataSourceId();

        int getResIdName();

        int getResIdIcon();

        DataSource getDataSource();

        Id getRootDirectory();

        boolean isVisible();

        /** The last answer of isOnline, none before the first. */
        Optional<Boolean> isOnlineLastKnown();

        Task<Boolean> isOnline(AuthCacheProvider authCacheProvider);

        Task<None> login(ContextProvider contextProvider);

        Task<None> logout(ContextProvider contextProvider);

        boolean hasMetaDataAPI();

        /** Position of the source in lists. */
        int getPreferredLocation();

        Optional<DTMimeType.MimeType.Filter> getFilterMimeType();

        View getSettingsView(ContextProvider contextProvider, SettingsOwner settingsOwner);
    }

    @FunctionalInterface
    interface OnLoginStatusChangedListener {
        void onLoginStatusChanged(ISource source, boolean loggedIn);
    }

    @FunctionalInterface
    interface OnErrFixedListener {
        void onErrFixed(Id id, DTO dataSourceDTO, Err err);
    }

    /** The place showing a settings view of a source; told when the view is done. */
    interface SettingsOwner {
        void onSettingsDone();
    }

    List<ISource> getSources();

    Optional<ISource> getSourceBySourceId(String sourceId);

    /** The first source over the data source with the id. */
    Optional<ISource> guessSourceByDataSourceId(String dataSourceId);

    void addSource(ISource source);

    void removeSourceBySourceId(String sourceId);

    DataSourcePool getDataSourcePool();

    OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener);

    OnErrFixedListener registerOnDSErrFixed(OnErrFixedListener listener);

    void unregisterListener(Object listener);
}
