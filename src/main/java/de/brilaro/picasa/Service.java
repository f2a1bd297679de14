/*
 * Builds the OAuth authorization URL, exchanges the returned code or a refresh token for a
 * PicasaToken, and maps HTTP responses and transport failures onto PicasaErr types. A caller sends
 * the user to the URL from oauthStart and passes the redirected URL to oauthFinish. It then calls
 * getSession, which refreshes the token first and returns a Session bound to this service and the
 * data endpoint. Sessions send their requests back through handleJSON. The package-private
 * handlers all use checkCode to classify the status code, and handleJSON also reads error fields
 * from the JSON body.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;

public class Service {
    private boolean mDebug = false;

    public void setDebug(boolean b) {
        mDebug = b;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * Supplies the id, secret, scope, redirect URI and response type used by both OAuth steps and
     * by refresh.
     */
    private final PicasaClient mClient;

    /**
     * Private, so instances come only from create.
     */
    private Service(PicasaClient client) {
        mClient = client;
    }

    public PicasaClient getClient() {
        return mClient;
    }

    public static Service create(PicasaClient client) {
        return new Service(client);
    }


    /**
     * Start the oauth handshake, the application must hook in the redirect given to the redirect uri
     * to redirection page, with the result parsed in {@link Service#oauthFinish(String)}.
     */
    public String oauthStart(){
        // access_type=offline asks the provider to issue a refresh token, and
        // approval_prompt=force shows the consent screen every time. Without them, refresh and
        // getSession would have no refresh token to send.
        return new URLBuilder("https://accounts.google.com/o/oauth2/auth")
                .addQuery("scope",mClient.getScope().getId())
                .addQuery("redirect_uri",mClient.getRedirectURI())
                .addQuery("response_type",mClient.getResponseType().getId())
                .addQuery("client_id",mClient.getId())
                .addQuery("approval_prompt","force")
                .addQuery("access_type","offline")
                .toString();
    }

    /**
     * Finish the oauth handshake.
     */
    public Result<PicasaToken,PicasaErr> oauthFinish(String redirectedUrl){
           // A redirect URL that cannot be parsed becomes an Http error carrying the parser's
           // HTTPErr.
           Result<URL,HTTPErr> urlResult =  URL.parse(redirectedUrl);
            if (!urlResult.isOk()) {
                return Result.err(new PicasaErr(PicasaErrorType.Http,urlResult.getErr()));
            } else {
                URL url = urlResult.get();
                String code = url.getQueryParameters().get("code");
                final String notApproved = url.getQueryParameters().get("not_approved");
                // A not_approved value of "TRUE" or "true" means the user declined, and this is
                // checked before the code. Any other value falls through to the code check.
                if (notApproved != null) {
                    if (notApproved.toLowerCase(Locale.US).equals("true")) {
                        return Result.err(new PicasaErr(PicasaErrorType.Unauthorized));
                    }
                }
                if (code == null) {
                    return Result.err(new PicasaErr(PicasaErrorType.Unauthorized));
                }

                // exchange the code against a token
                final Map<String, String> form = new TreeMap<>();
                form.put("grant_type", "authorization_code");
                form.put("code", code);
                form.put("client_id", mClient.getId());
                form.put("client_secret", mClient.getSecret());
                form.put("redirect_uri", mClient.getRedirectURI());

                // The token endpoint's JSON goes through handleJSON, so HTTP and OAuth error
                // fields become PicasaErr values. Only a successful object is turned into a token.
                return handleJSON(HTTPRequestBuilder.postForm("https://www.googleapis.com/oauth2/v3/token", form))
                        .ifOk(jsonObject -> Result.ok(new PicasaToken(jsonObject)));


            }

    }


    /**
     * Uses the refresh_token grant with the stored refresh token. The old refresh token is handed
     * to the new PicasaToken along with the response JSON, so the returned token still holds it.
     */
    public Result<PicasaToken,PicasaErr> refresh(PicasaToken token){
        final Map<String, String> form = new TreeMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", token.getRefreshToken());
        form.put("client_id", mClient.getId());
        form.put("client_secret", mClient.getSecret());

        return handleJSON(HTTPRequestBuilder.postForm("https://www.googleapis.com/oauth2/v3/token", form))
                .match(jsonObject -> Result.ok(new PicasaToken(jsonObject,token.getRefreshToken())));
    }

    /**
     *
     * @param token
     * @return on success a session from which calls can be issued in regard to the user of the token
     */
    public Result<Session,PicasaErr> getSession(PicasaToken token){
        // Every session starts with a refresh, so the access token in the Session is freshly
        // issued and a revoked grant surfaces here as an error.
        return refresh(token).match(
                newToken -> Result.ok(new Session(this,newToken,new Endpoint("https://picasaweb.google.com/data")))
        );
    }


    /**
     * Reads the "Message" field of a JSON error body and returns "" when the field is absent. If
     * the body is not JSON, a warning with the body and status code is logged and "" is returned.
     */
    private String getErrMessage(HTTPResponse<String> resp) {
        try {
            JSONObject jerror = new JSONObject(resp.getResponseContent().get());
            return jerror.optString("Message", "");
        } catch (Exception e) {
            //ignore it, possibly another content
            LoggerFactory.getLogger(getClass()).warn("failed to parse generic error response: " + resp.getResponseContent().get() + " (" + resp.getCode() + ")");
        }

        return "";
    }

    /**
     * Returns null for 200 and 201 and an error for everything else. For example, 401 becomes
     * InvalidAuthToken, 403 becomes InvalidGrant, and 500 becomes ServiceDownRetryLater.
     */
    private PicasaErr checkCode(HTTPResponse<?> resp) {

        final PicasaErr err;
        switch (resp.getCode()) {
            case HttpURLConnection.HTTP_CREATED: //201
                err = null;
                break;
            case HttpURLConnection.HTTP_OK: // 200
                err = null;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                err = createErr(PicasaErrorType.InvalidAuthToken,resp);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN: // 403
                err = createErr(PicasaErrorType.InvalidGrant,resp);
                break;
            case HttpURLConnection.HTTP_PRECON_FAILED: // 412
                err = createErr(PicasaErrorType.ProtocolError,resp);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND: // 404
                err = createErr(PicasaErrorType.ResourceNotFound,resp);
                break;
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                err = createErr(PicasaErrorType.ProtocolError,resp);
                break;
            case HttpURLConnection.HTTP_BAD_METHOD: // 405
                err = createErr(PicasaErrorType.ProtocolError,resp);
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                err = createErr(PicasaErrorType.Conflict,resp);
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                err = createErr(PicasaErrorType.ServiceUnavailable,resp);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                err = createErr(PicasaErrorType.ServiceDownRetryLater,resp);
                break;
            case 429: // too many requests
                err = createErr(PicasaErrorType.TooManyRequests,resp);
                break;
            // Any status not listed, including other 2xx codes such as 204, yields Other.
            // handleJSON treats that as provisional and still inspects the body.
            default:
                err = createErr(PicasaErrorType.Other,resp);
                break;
        }
        return err;
    }

    /**
     * The message is "<code>: <Message field>", for example "404: " when the body has no Message.
     * A response whose content is not a String loses the given type and becomes Other with just
     * the code.
     */
    private PicasaErr createErr(PicasaErrorType t, HTTPResponse<?> resp) {
        final int code = resp.getCode();
        Object content = resp.getResponseContent().get();
        if (content instanceof String) {
            return new PicasaErr(t, code + ": " + getErrMessage((HTTPResponse<String>) resp));
        } else {
            return new PicasaErr(PicasaErrorType.Other, "" + code);
        }
    }

    /**
     * For responses without a body, only the status code decides the result. Transport failures
     * map straight to Http, so unlike handleJSON a timeout is not singled out.
     */
    Result<None, PicasaErr> handleVoid(Result<HTTPResponse<Void>, HTTPErr> resp) {
        if (resp.isOk()) {
            final PicasaErr err = checkCode(resp.get());
            if (err != null) {
                return Result.err(err);
            }
            return Result.noValue();
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, resp.getErr()));
        }
    }

    /**
     * Same as handleVoid, for requests whose response type is None.
     */
    Result<None, PicasaErr> handleNone(Result<HTTPResponse<None>, HTTPErr> resp) {
        if (resp.isOk()) {
            final PicasaErr err = checkCode(resp.get());
            if (err != null) {
                return Result.err(err);
            }
            return Result.noValue();
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, resp.getErr()));
        }
    }

    /**
     * Runs the request with the body read as text, then applies the response handling below.
     */
    Result<JSONObject, PicasaErr> handleJSON(HTTPRequest req) {
        return handleJSON(HTTPRequestBuilder.asText(req));
    }

    /**
     * Internal convenience function, which maps any http or json error to a picasa error
     */
    Result<JSONObject, PicasaErr> handleJSON(Result<HTTPResponse<String>, HTTPErr> resp) {
        // Transport failures are classified by handleIOErr before anything else.
        if (resp.hasErr()) {

            return handleIOErr(resp.getErr());
        }

        // The interrupt flag is only tested, not cleared, so the caller's thread stays marked as
        // interrupted.
        if (Thread.currentThread().isInterrupted()) { //enfore the app specification
            return Result.err(new PicasaErr(PicasaErrorType.LoadingInterruptedByApp));
        }

        HTTPResponse<String> hR = resp.get();
        String msg = "";
        int code = hR.getCode();

        final PicasaErr err = checkCode(hR);
        // A known error type wins at once. Other is held back so the JSON body can refine it: for
        // example, a 400 with {"error":"invalid_grant"} ends as InvalidGrant rather than Other.
        if (err != null && err.getType() != PicasaErrorType.Other) {
            return Result.err(err);
        }

        // msg is still "" here, so this message names only the status code.
        if (!hR.getResponseContent().isPresent() || hR.getResponseContent().get() == null) {
            return Result.err(new PicasaErr(PicasaErrorType.ProtocolError, "resCode: " + hR.getCode() + ", Msg: " + msg));
        }
        msg = hR.getResponseContent().get();
        try {
            JSONObject json = new JSONObject(hR.getResponseContent().get());
            // An error_description replaces the raw body as the message used in every error below.
            String error_description = json.optString("error_description", "");
            if (!error_description.isEmpty()) {
                LoggerFactory.getLogger(getClass()).error("Got error_description: " + error_description);
                msg = error_description;
            }

            // Reached only when the body text itself is empty and carries no error_description.
            if (msg.isEmpty()) {
                return Result.err(new PicasaErr(PicasaErrorType.ServiceDownRetryLater, "resCode: " + code + ", no message available. Most likely a timeout in http."));
            }

            String error = json.optString("error", "");
            if (!error.isEmpty()) {
                // Any error value containing "grant", such as "invalid_grant", means the token or
                // code was rejected.
                if (error.contains("grant")) {
                    return Result.err(new PicasaErr(PicasaErrorType.InvalidGrant, code + ": " + msg));
                }
                return Result.err(new PicasaErr(PicasaErrorType.Other, code + ": " + msg));
            }

            // A held-back Other status with valid JSON but no error field is still an error. Only
            // 200 and 201 reach the ok branch.
            if (err != null) {
                return Result.err(err);
            }
            return Result.ok(json);
        } catch (JSONException e) {
            LoggerFactory.getLogger(getClass()).error("Could not read json! Msg: " + msg);

            return Result.err(new PicasaErr(PicasaErrorType.ProtocolError, "resCode: " + code + ", Msg: " + msg));
        }
    }

    /**
     * Public and static so Session.download can classify transport failures the same way. A
     * timeout cause becomes ServiceDownRetryLater, and everything else, including a cause that is
     * absent or is not an IOErr, becomes Http.
     */
    public static <T> Result<T, PicasaErr> handleIOErr(HTTPErr e) {

        final Optional<Err> optional = e.getCauseErr();
        if (optional.isPresent() && optional.get() instanceof IOErr && (
                (IOErr) optional.get()).getType() == IOErr.IOErrType.Timeout) {
            return Result.err(new PicasaErr(PicasaErrorType.ServiceDownRetryLater, e));
        }

        return Result.err(new PicasaErr(PicasaErrorType.Http, e));
    }

    private PicasaErr mapException(Exception e) {
        return Lang.matchTrace(e,
                Lang.unmatched(o -> new PicasaErr(PicasaErrorType.Other,e )),
                Lang.is(SSLException.class,v->new PicasaErr(PicasaErrorType.BrokenChannel,v)),
                Lang.is(InterruptedIOException.class,v->new PicasaErr(PicasaErrorType.LoadingInterruptedByApp,v)),
                Lang.is(IOException.class,v-> new PicasaErr(PicasaErrorType.BrokenChannel,v))
                );

    }
}
