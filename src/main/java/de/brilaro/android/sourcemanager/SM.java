package de.brilaro.android.sourcemanager;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Short access to the {@link SourceManager}.
 */
public final class SM {

    private SM() {
    }

    public static ISourceManager get() {
        return SourceManager.get();
    }

    public static DataSourcePool getDSP() {
        return SourceManager.getDSP();
    }

    /**
     * Makes sure the entry can be read: when reading it is denied for want of authentication, the
     * source of its data source logs in and the read is tried again. A read that works after a
     * login tells the error-fixed listeners.
     */
    public static Task<DTO> ensureDTO(ContextProvider contextProvider, Id id, ErrHandlerSettings settings) {
        return Task.create(Exec.inLowPriority(), () -> {
            Result<DTO, DSErr> r = DS.get(getDSP(), id);
            if (r.isOk() || !r.getErr().getType().equals(DSErr.DSErrType.AuthenticationDenied)) {
                return r;
            }
            DSErr denied = r.getErr();
            for (ISourceManager.ISource source : get().getSources()) {
                if (source.getDataSourceId().equals(id.getDataSourceId())) {
                    Result<None, AsyncErr> login = source.login(contextProvider).await();
                    if (login.hasErr()) {
                        return Result.err(login.getErr());
                    }
                    Result<DTO, DSErr> again = DS.get(getDSP(), id);
                    if (again.isOk() && get() instanceof SourceManager) {
                        ((SourceManager) get()).notifyErrFixed(id, again.get(), denied);
                    }
                    return again;
                }
            }
            return r;
        });
    }
}
