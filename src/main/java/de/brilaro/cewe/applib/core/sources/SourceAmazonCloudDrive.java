package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import std.Function;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * Amazon's cloud drive as a photo source. The drive's service has been shut down by Amazon and no
 * client for it exists, so the source never comes online: logging in fails with
 * ServiceUnavailable and its data source offers no abstraction.
 */
public class SourceAmazonCloudDrive extends BaseSource<DataSource> {
    public static final String ID = "SourceAmazonCloudDrive";
    public SourceAmazonCloudDrive(Context context, ServiceApiResource apiResource, boolean debug) {
        super("amazonclouddrive", R.string.vfs_amazonclouddrive, R.drawable.vfs_amazonclouddrive);
    }

    @Override
    protected DataSource createDataSource() {
        return new DataSource() {
            @Override
            public String getId() {
                return "amazonclouddrive";
            }

            @Override
            public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
                return fn.apply(new DataSourceTransaction() {
                    @Override
                    public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
                        return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "the drive service has been shut down"));
                    }
                });
            }
        };
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        return Task.create(Result.ok(false));
    }

    @Override
    public Task<None> loginInternal(ContextProvider contextProvider) {
        return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
                new DSErr(DSErr.DSErrType.ServiceUnavailable, "the drive service has been shut down"))));
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 5;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }
}
