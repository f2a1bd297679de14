package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * What the photo sources share: forgetting a login, and bringing the sources a project uses
 * online.
 */
public final class Common {
    private Common() {
    }

    /**
     * Forgets the cached login of the data source.
     */
    public static void onSourceLogout(ContextProvider contextProvider, DataSource dataSource) {
        if (contextProvider != null && contextProvider.getAuthCache() != null) {
            contextProvider.getAuthCache().putAuthenticationAuthDataToken(dataSource, null);
        }
    }

    /**
     * The ids of the data sources the project's document takes photos and resources from that a
     * photo source (with a login) stands for. The collection may be changed by the caller.
     */
    public static Result<Collection<String>, DSErr> scanProjectForOnlineSources(CWWorkspace workspace, String projectId) {
        Result<? extends CWProject<?>, DSErr> project = workspace.load(projectId);
        if (project.hasErr()) {
            return Result.err(project.getErr());
        }
        Set<String> all = new LinkedHashSet<>();
        try {
            project.get().gatherDataSourceIds(all, null);
        } finally {
            project.get().destroy();
        }
        Collection<String> online = new ArrayList<>();
        for (String dataSourceId : all) {
            if (SM.get().guessSourceByDataSourceId(dataSourceId).isPresent()) {
                online.add(dataSourceId);
            }
        }
        return Result.ok(online);
    }

    /**
     * Logs in every source over the given data sources that is not online yet (the source shows
     * its own login); fails on the first one that stays offline.
     *
     * @return the given data source ids
     */
    public static Result<Collection<String>, AsyncErr> bringSourcesOnline(Context context, Collection<String> dataSourceIds) {
        UIController<?> controller = UIController.getInstance(context);
        if (!(controller instanceof ContextProvider)) {
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "no screen to log in from"));
        }
        ContextProvider contextProvider = (ContextProvider) controller;
        for (String dataSourceId : dataSourceIds) {
            Optional<ISourceManager.ISource> source = SM.get().guessSourceByDataSourceId(dataSourceId);
            if (!source.isPresent()) {
                continue;
            }
            Result<Boolean, AsyncErr> online = source.get().isOnline(contextProvider).await();
            if (online.isOk() && online.get()) {
                continue;
            }
            Result<None, AsyncErr> login = source.get().login(contextProvider).await();
            if (login.hasErr()) {
                return Result.err(login.getErr());
            }
        }
        return Result.ok(dataSourceIds);
    }
}
