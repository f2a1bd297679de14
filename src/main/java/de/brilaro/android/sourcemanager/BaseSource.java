package de.brilaro.android.sourcemanager;

import android.view.View;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * A photo source over one data source. The data source is created on first use and joins the
 * data source pool of the {@link SourceManager}; the root folder is its empty id.
 */
public abstract class BaseSource<DS extends DataSource> implements ISourceManager.ISource {

    private final String mDataSourceId;
    private final int    mResIdName;
    private final int    mResIdIcon;
    private DS                mDataSource;
    private volatile Optional<Boolean> mOnlineLastKnown = Optional.none();
    private Optional<DTMimeType.MimeType.Filter> mFilterMimeType = Optional.none();

    protected BaseSource(String dataSourceId, int resIdName, int resIdIcon) {
        mDataSourceId = dataSourceId;
        mResIdName = resIdName;
        mResIdIcon = resIdIcon;
    }

    protected abstract DS createDataSource();

    /** Whether the source can be reached now: by default, whether its root folder can be read. */
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        return Task.create(Exec.inBackground(), () -> Result.ok(std.datasource.DS.get(getDataSource(), getRootDirectory()).isOk()));
    }

    @Override
    public String getDataSourceId() {
        return mDataSourceId;
    }

    @Override
    public int getResIdName() {
        return mResIdName;
    }

    @Override
    public int getResIdIcon() {
        return mResIdIcon;
    }

    @Override
    public synchronized DS getDataSource() {
        if (mDataSource == null) {
            mDataSource = createDataSource();
            if (SourceManager.getDSP().get(mDataSource.getId()).hasErr()) {
                SourceManager.getDSP().add(mDataSource);
            }
        }
        return mDataSource;
    }

    @Override
    public Id getRootDirectory() {
        return Id.createEmpty(getDataSource().getId());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Optional<Boolean> isOnlineLastKnown() {
        return mOnlineLastKnown;
    }

    @Override
    public Task<Boolean> isOnline(AuthCacheProvider authCacheProvider) {
        return isOnlineInternal(authCacheProvider).whenDone(Exec.inMain(), r -> {
            if (r.isOk()) {
                mOnlineLastKnown = Optional.some(r.get());
            }
            return r;
        });
    }

    /** Logs in; the default has nothing to do. */
    public Task<None> loginInternal(ContextProvider contextProvider) {
        return Task.create(Result.none());
    }

    /** Logs out; the default has nothing to do. */
    public Task<None> logoutInternal(ContextProvider contextProvider) {
        return Task.create(Result.none());
    }

    /** Called after a successful login. */
    protected void onLogin() {
    }

    @Override
    public Task<None> login(ContextProvider contextProvider) {
        return loginInternal(contextProvider).whenDone(Exec.inMain(), r -> {
            if (r.isOk()) {
                mOnlineLastKnown = Optional.some(true);
                onLogin();
                notifyLogin(true);
            }
            return r;
        });
    }

    @Override
    public Task<None> logout(ContextProvider contextProvider) {
        return logoutInternal(contextProvider).whenDone(Exec.inMain(), r -> {
            if (r.isOk()) {
                mOnlineLastKnown = Optional.none();
                notifyLogin(false);
            }
            return r;
        });
    }

    private void notifyLogin(boolean loggedIn) {
        ISourceManager sm = SourceManager.get();
        if (sm instanceof SourceManager) {
            ((SourceManager) sm).notifyLoginStatusChanged(this, loggedIn);
        }
    }

    /** Brings an expired account back; the default cannot. */
    public Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err err) {
        return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
    }

    /** Limits what the source lists to the given kinds of media. */
    public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
        mFilterMimeType = Optional.some(filter);
    }

    @Override
    public Optional<DTMimeType.MimeType.Filter> getFilterMimeType() {
        return mFilterMimeType;
    }

    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner) {
        return null;
    }
}
