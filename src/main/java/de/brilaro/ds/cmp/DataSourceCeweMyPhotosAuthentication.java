package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.Client;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.CMPException;
import de.brilaro.core.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Log in and out of the cloud. A login with user and password asks the cloud for a refresh token;
 * the token handed back holds the client config plus "AUTH_TOKEN" ("login|refreshToken"), or, for
 * a login with the tokens of an ordering session, "AUTH_SESSION" (the login response) when no
 * refresh token came with it. updateAuthentication logs in again with such a token.
 */
public class DataSourceCeweMyPhotosAuthentication implements DSAuthenticationToken, DSLogout {
    static final String AUTH_TOKEN = "AUTH_TOKEN";
    static final String AUTH_SESSION = "AUTH_SESSION";

    private final DataSourceCeweMyPhotos mDataSource;

    public DataSourceCeweMyPhotosAuthentication(DataSourceCeweMyPhotos dataSource) {
        mDataSource = dataSource;
    }

    private interface Login {
        Session login(Service service) throws CMPException;
    }

    private Result<Session, DSErr> connect(Map<String, String> config, Login login) {
        Result<Client, DSErr> client = DataSourceCeweMyPhotos.createClient(config);
        if (client.hasErr()) {
            return Result.err(client.getErr());
        }
        try {
            Service service = Service.connect(client.get(), DataSourceCeweMyPhotos.discoveryUrl(config));
            Session session = login.login(service);
            mDataSource.setSession(session);
            return Result.ok(session);
        } catch (CMPException e) {
            mDataSource.setSession(null);
            return Result.err(CMPErr.wrap(CMPErr.map(e)));
        }
    }

    private static Map<String, String> configOf(AuthDataToken token) {
        Map<String, String> config = new HashMap<>(token.getValues());
        config.remove(AUTH_TOKEN);
        config.remove(AUTH_SESSION);
        return config;
    }

    @Override
    public Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean check) {
        final String refresh = token.get(AUTH_TOKEN);
        final String session = token.get(AUTH_SESSION);
        if (refresh == null && session == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "token holds no login"));
        }
        Result<Session, DSErr> s = connect(configOf(token), service -> refresh != null
                ? service.authenticate(refresh) : service.authenticate(new JSONObject(session)));
        if (s.hasErr()) {
            return Result.err(s.getErr());
        }
        if (check && refresh == null) {
            try {
                s.get().getDeltaToken();
            } catch (CMPException e) {
                mDataSource.setSession(null);
                return Result.err(CMPErr.wrap(CMPErr.map(e)));
            }
        }
        return Result.ok(token);
    }

    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> config) {
        Result<Session, DSErr> s = connect(config, service -> service.authenticate(user, password));
        if (s.hasErr()) {
            return Result.err(s.getErr());
        }
        Map<String, String> values = new HashMap<>(config);
        try {
            values.put(AUTH_TOKEN, s.get().createAuthenticationToken());
        } catch (CMPException e) {
            mDataSource.setSession(null);
            return Result.err(CMPErr.wrap(CMPErr.map(e)));
        }
        return Result.ok(new AuthDataToken(values));
    }

    @Override
    public Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject tokens, Map<String, String> config) {
        Result<Session, DSErr> s = connect(config, service -> service.authenticate(tokens));
        if (s.hasErr()) {
            return Result.err(s.getErr());
        }
        Map<String, String> values = new HashMap<>(config);
        JSONObject refresh = tokens.optJSONObject("refreshToken");
        String login = tokens.optString("login", null);
        if (refresh != null && login != null && refresh.optString("tokenId", null) != null) {
            values.put(AUTH_TOKEN, login + "|" + refresh.optString("tokenId", null));
        } else {
            values.put(AUTH_SESSION, tokens.toString());
        }
        return Result.ok(new AuthDataToken(values));
    }

    @Override
    public Result<None, DSErr> logout() {
        return mDataSource.logout();
    }
}
