package de.brilaro.android.sourcemanager;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import std.Optional;
import std.datasource.DataSourcePool;

/**
 * The registry of photo sources of the process, created once by {@link #init()} with the device's
 * albums, camera roll and folders, and the pool of the data sources behind them.
 */
public class SourceManager implements ISourceManager {

    private static volatile SourceManager sInstance;

    private final DataSourcePool mPool = DataSourcePool.create();
    private final List<ISource> mSources = new CopyOnWriteArrayList<>();
    private final List<Object> mListeners = new CopyOnWriteArrayList<>();

    SourceManager() {
    }

    /**
     * Creates the registry (once) with the device sources of the application's Context and returns
     * it.
     */
    public static synchronized ISourceManager init() {
        if (sInstance == null) {
            SourceManager sm = new SourceManager();
            Context ctx = currentApplication();
            sInstance = sm;
            sm.addSource(new SourceAlbums(ctx));
            sm.addSource(new SourceCameraRoll(ctx));
            sm.addSource(new SourceExplorer());
        }
        return sInstance;
    }

    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }

    /** The registry; {@link #init()} must have run. */
    public static ISourceManager get() {
        ISourceManager sm = sInstance;
        if (sm == null) {
            throw new IllegalStateException("SourceManager.init() has not run");
        }
        return sm;
    }

    public static DataSourcePool getDSP() {
        return get().getDataSourcePool();
    }

    /** Shows the settings views of the sources that have one in a dialog. */
    public static void showSettingsDialog(ContextProvider contextProvider, View anchor) {
        Context ctx = contextProvider.getContext();
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        DialogBuilderContent builder = Dlg.buildContent(ctx);
        Dialog[] shown = new Dialog[1];
        SettingsOwner owner = () -> {
            if (shown[0] != null) {
                shown[0].dismiss();
            }
        };
        for (ISource source : get().getSources()) {
            View v = source.getSettingsView(contextProvider, owner);
            if (v != null) {
                list.addView(v);
            }
        }
        builder.setContent(list);
        if (anchor != null) {
            builder.setAnchor(anchor, de.brilaro.android.core.ui.dialogs.LocToAnchor.BELOW_ANCHOR);
        }
        builder.addButtonOk(Dialog::dismiss);
        shown[0] = builder.create().show();
    }

    @Override
    public List<ISource> getSources() {
        List<ISource> list = new ArrayList<>(mSources);
        list.sort(Comparator.comparingInt(ISource::getPreferredLocation));
        return list;
    }

    @Override
    public Optional<ISource> getSourceBySourceId(String sourceId) {
        for (ISource s : mSources) {
            if (s.getId().equals(sourceId)) {
                return Optional.some(s);
            }
        }
        return Optional.none();
    }

    @Override
    public Optional<ISource> guessSourceByDataSourceId(String dataSourceId) {
        for (ISource s : getSources()) {
            if (s.getDataSourceId().equals(dataSourceId)) {
                return Optional.some(s);
            }
        }
        return Optional.none();
    }

    /**
     * Adds the source, replacing one with the same id. Its data source joins the pool at once, so
     * that the pools of projects opened later resolve the source's files.
     */
    @Override
    public void addSource(ISource source) {
        removeSourceBySourceId(source.getId());
        mSources.add(source);
        source.getDataSource();
    }

    @Override
    public void removeSourceBySourceId(String sourceId) {
        mSources.removeIf(s -> s.getId().equals(sourceId));
    }

    @Override
    public DataSourcePool getDataSourcePool() {
        return mPool;
    }

    @Override
    public OnLoginStatusChangedListener registerOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        mListeners.add(listener);
        return listener;
    }

    @Override
    public OnErrFixedListener registerOnDSErrFixed(OnErrFixedListener listener) {
        mListeners.add(listener);
        return listener;
    }

    @Override
    public void unregisterListener(Object listener) {
        mListeners.remove(listener);
    }

    /** Tells the login listeners that the source logged in or out. */
    void notifyLoginStatusChanged(ISource source, boolean loggedIn) {
        for (Object l : mListeners) {
            if (l instanceof OnLoginStatusChangedListener) {
                ((OnLoginStatusChangedListener) l).onLoginStatusChanged(source, loggedIn);
            }
        }
    }

    /** Tells the error listeners that an error of the entry is fixed. */
    void notifyErrFixed(std.datasource.abstractions.dao.Id id, std.datasource.DTO dto, std.Err err) {
        for (Object l : mListeners) {
            if (l instanceof OnErrFixedListener) {
                ((OnErrFixedListener) l).onErrFixed(id, dto, err);
            }
        }
    }
}
