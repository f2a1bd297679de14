package de.brilaro.android.sourcemanager;

import android.content.Context;

import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * A source whose data source logs in with OAuth2. Logging in runs the subclass's authorization
 * (e.g. an account chooser) off the main thread, hands the token to the data source and keeps it; the source is online while
 * the data source accepts the token.
 */
public abstract class OAuth2Source<DS extends DataSource> extends BaseSource<DS> {

    private volatile DSAuthenticationOAuth2.Token mToken;

    protected OAuth2Source(String dataSourceId, int resIdName, int resIdIcon) {
        super(dataSourceId, resIdName, resIdIcon);
    }

    /** The registered client for the flow. */
    protected abstract DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow type);

    /** Runs the authorization with the user; called off the main thread. */
    protected abstract Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context context, DSAuthenticationOAuth2 auth);

    /** A fixed token for development; none by default. */
    protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
        return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "no debug token"));
    }

    private Result<DSAuthenticationOAuth2, DSErr> auth() {
        return getDataSource().execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationOAuth2.class));
    }

    @Override
    public Task<None> loginInternal(ContextProvider contextProvider) {
        return Task.create(Exec.inBackground(), () -> {
            Result<DSAuthenticationOAuth2, DSErr> auth = auth();
            if (auth.hasErr()) {
                return Result.err(auth.getErr());
            }
            Result<DSAuthenticationOAuth2.Token, DSErr> token = authenticateInternal(contextProvider.getContext(), auth.get());
            if (token.hasErr()) {
                return Result.err(token.getErr());
            }
            // the data source works with the token from now on
            Result<None, DSErr> session = auth.get().oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), token.get(), true);
            if (session.hasErr()) {
                return Result.err(session.getErr());
            }
            mToken = token.get();
            return Result.none();
        });
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authProvider) {
        DSAuthenticationOAuth2.Token token = mToken;
        if (token == null) {
            return Task.create(Result.ok(false));
        }
        return Task.create(Exec.inBackground(), () -> {
            Result<DSAuthenticationOAuth2, DSErr> auth = auth();
            if (auth.hasErr()) {
                return Result.ok(false);
            }
            return Result.ok(auth.get().oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), token, true).isOk());
        });
    }

    @Override
    public Task<None> logout(ContextProvider contextProvider) {
        mToken = null;
        return super.logout(contextProvider);
    }
}
