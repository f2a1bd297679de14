package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import std.Result;

/**
 * The Dropbox HTTP API v2 for one registered app: the OAuth2 handshake and sessions. The three
 * endpoints are settings (the public Dropbox hosts by default) so a run can point them elsewhere.
 */
public final class DbxService {
    static final String DEFAULT_API = "https://api.dropboxapi.com/2/";
    /** the content API (downloads); a run that sets the endpoints has it served by its API endpoint */
    static final String DEFAULT_CONTENT = "https://content.dropboxapi.com/2/";
    private static final String DEFAULT_AUTHORIZE = "https://www.dropbox.com/oauth2/authorize";
    private static final String DEFAULT_TOKEN = "https://api.dropboxapi.com/oauth2/token";

    private static volatile String sApi = DEFAULT_API;
    private static volatile String sAuthorize = DEFAULT_AUTHORIZE;
    private static volatile String sToken = DEFAULT_TOKEN;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** the state sent with the last authorization request, expected back on the redirect (start and finish may use two services) */
    private static volatile String sState;

    private final DbxClient mClient;

    private DbxService(DbxClient client) {
        mClient = client;
    }

    public static DbxService create(DbxClient client) {
        return new DbxService(client);
    }

    /**
     * @param api       base of the JSON API, ending with '/', e.g. https://api.dropboxapi.com/2/
     * @param authorize the page the user authorizes the app on
     * @param token     where an authorization code is exchanged for a token
     */
    public static void setEndpoints(String api, String authorize, String token) {
        sApi = api;
        sAuthorize = authorize;
        sToken = token;
    }

    /**
     * The page to send the user to; it redirects to the client's redirect URL afterwards.
     */
    public String oauthStart() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sState = state;
        return new URLBuilder(sAuthorize)
                .addQuery("state", state)
                .addQuery("response_type", mClient.getFlow() == DbxClient.DbxAuthorizationFlow.Token ? "token" : "code")
                .addQuery("client_id", mClient.getId())
                .addQuery("redirect_uri", mClient.getRedirectURL())
                .toString();
    }

    /**
     * Reads the redirect the user came back with: the token flow carries the token in the fragment,
     * the code flow a code in the query, which is exchanged for a token.
     */
    public Result<DbxToken, DBXErr> oauthFinish(String callbackUrl) {
        Result<URL, HTTPErr> parsed = URL.parse(callbackUrl);
        if (parsed.hasErr()) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolError, parsed.getErr()));
        }
        URL url = parsed.get();
        Map<String, String> params = mClient.getFlow() == DbxClient.DbxAuthorizationFlow.Token
                ? url.getFragmentParameters() : url.getQueryParameters();
        String expectedState = sState;
        if (expectedState == null || !expectedState.equals(params.get("state"))) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolError, "state does not match the authorization request"));
        }
        sState = null;
        if (params.get("error") != null) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.AuthorizationDenied,
                    params.get("error") + ": " + params.get("error_description")));
        }
        if (mClient.getFlow() == DbxClient.DbxAuthorizationFlow.Token) {
            String accessToken = params.get("access_token");
            if (accessToken == null) {
                return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolError, "no access_token in " + callbackUrl));
            }
            return Result.ok(new DbxToken(accessToken, params.get("token_type"), params.get("uid")));
        }
        String code = params.get("code");
        if (code == null) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolError, "no code in " + callbackUrl));
        }
        Map<String, String> form = new TreeMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("client_id", mClient.getId());
        form.put("client_secret", mClient.getSecret());
        form.put("redirect_uri", mClient.getRedirectURL());
        return parseJSON(HTTPRequestBuilder.postForm(sToken, form)).ifOk(json -> Result.ok(
                new DbxToken(json.getString("access_token"), json.optString("token_type", "bearer"),
                        json.optString("uid", json.optString("account_id", null)))));
    }

    /**
     * A session for the token; with check the token is first tried against the account endpoint.
     */
    public Result<DbxSession, DBXErr> createSession(DbxToken token, boolean check) {
        DbxSession session = new DbxSession(token, sApi);
        if (!check) {
            return Result.ok(session);
        }
        return parseJSON(session.reqJson()
                .setURL(new URLBuilder(DEFAULT_API).addPath("users", "get_current_account").removeSeparator())
                .setMethod(Method.POST)
                .setBody(HTTPBody.createFromJSON("null"))
                .prepare())
                .ifOk(account -> Result.ok(session));
    }

    public static Result<JSONObject, DBXErr> parseJSON(HTTPRequest request) {
        return parseJSON(HTTPRequestBuilder.asText(request));
    }

    /**
     * 200 with a JSON body is ok; 401 means a bad token, 409 an endpoint error (path/not_found
     * becomes NotFound), 429 too many requests, 5xx a server failure.
     */
    static Result<JSONObject, DBXErr> parseJSON(Result<HTTPResponse<String>, HTTPErr> response) {
        if (response.hasErr()) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.Http, response.getErr()));
        }
        HTTPResponse<String> resp = response.get();
        String body = resp.getResponseContent().isPresent() ? resp.getResponseContent().get() : null;
        int code = resp.getCode();
        if (code == 200) {
            try {
                return Result.ok(new JSONObject(body));
            } catch (RuntimeException e) {
                return Result.err(new DBXErr(DBXErr.DBXErrType.ProtocolError, e));
            }
        }
        String msg = code + ": " + (body == null ? "" : body);
        final DBXErr.DBXErrType type;
        if (code == 401) {
            type = DBXErr.DBXErrType.InvalidAccessToken;
        } else if (code == 409) {
            type = body != null && body.contains("not_found") ? DBXErr.DBXErrType.NotFound : DBXErr.DBXErrType.BadInput;
        } else if (code == 400) {
            type = DBXErr.DBXErrType.BadInput;
        } else if (code == 429) {
            type = DBXErr.DBXErrType.RateLimited;
        } else if (code >= 500) {
            type = DBXErr.DBXErrType.ServerError;
        } else {
            type = DBXErr.DBXErrType.ProtocolError;
        }
        return Result.err(new DBXErr(type, msg));
    }
}
