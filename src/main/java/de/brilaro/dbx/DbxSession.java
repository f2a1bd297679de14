package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.HttpResponseStreamConsumer;
import de.brilaro.httpclient.Method;

import java.nio.charset.StandardCharsets;

import std.Result;

/**
 * Requests on behalf of one token. Every request carries the token as Bearer header; requests to
 * the public API and content addresses go to the service's API endpoint instead (see
 * {@link DbxService#setEndpoints(String, String, String)}).
 */
public final class DbxSession {
    private final DbxToken mToken;
    private final String mApiEndpoint;

    DbxSession(DbxToken token, String apiEndpoint) {
        mToken = token;
        mApiEndpoint = apiEndpoint;
    }

    public DbxToken getToken() {
        return mToken;
    }

    /**
     * A request builder for the JSON API.
     */
    public HTTPRequestBuilder reqJson() {
        HTTPRequestBuilder b = new HTTPRequestBuilder() {
            @Override
            public HTTPRequestBuilder setURL(CharSequence url) {
                return super.setURL(mapURL(url));
            }
        };
        b.putHeader("Authorization", "Bearer " + mToken.getAccessToken());
        return b;
    }

    /**
     * The first page of a folder's listing ("" or "/" is the root).
     */
    public std.Result<DbxEntryPager, DBXErr> listFolder(String path, boolean includeMediaInfo) {
        return DbxEntryPager.listFolder(this, path, includeMediaInfo);
    }

    /**
     * The metadata of a file or folder (files/get_metadata).
     */
    public Result<DbxEntry, DBXErr> getMetadata(String path) {
        JSONObject arg = new JSONObject();
        arg.put("path", path);
        return DbxService.parseJSON(reqJson()
                .setURL(DbxService.DEFAULT_API + "files/get_metadata")
                .setMethod(Method.POST)
                .setBody(HTTPBody.createFromJSON(arg.toString()))
                .prepare())
                .ifOk(json -> Result.ok(DbxEntry.Tag.fromText(json.getString(".tag")) == DbxEntry.Tag.Folder
                        ? new DbxEntry.DbxFolder(this, json) : new DbxEntry.DbxFile(json)));
    }

    /**
     * A file's content (files/download of the content API) for the consumer; an answer other than 200 is the
     * endpoint's error, read as the JSON API's errors are.
     */
    public <T> Result<T, DBXErr> download(String path, HttpResponseStreamConsumer<T> consumer) {
        JSONObject arg = new JSONObject();
        arg.put("path", path);
        String[] error = new String[1];
        Result<HTTPResponse<T>, HTTPErr> r = HTTPRequestBuilder.asInputStream(reqJson()
                .setURL(DbxService.DEFAULT_CONTENT + "files/download")
                .setMethod(Method.POST)
                .putHeader("Dropbox-API-Arg", arg.toString())
                .prepare(), (response, in) -> {
            if (response.getCode() == 200) {
                return consumer.onConsume(response, in);
            }
            error[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return null;
        });
        if (r.isOk() && r.get().getCode() == 200) {
            return Result.ok(r.get().getResponseContent().asNullable());
        }
        if (r.hasErr()) {
            return Result.err(new DBXErr(DBXErr.DBXErrType.Http, r.getErr()));
        }
        HTTPResponse<String> answer = r.get().setContent(error[0]);
        return Result.castErr(DbxService.parseJSON(Result.ok(answer)));
    }

    CharSequence mapURL(CharSequence url) {
        String s = url.toString();
        if (s.startsWith(DbxService.DEFAULT_CONTENT) && !DbxService.DEFAULT_API.equals(mApiEndpoint)) {
            return mApiEndpoint + s.substring(DbxService.DEFAULT_CONTENT.length());
        }
        if (s.startsWith(DbxService.DEFAULT_API) && !DbxService.DEFAULT_API.equals(mApiEndpoint)) {
            return mApiEndpoint + s.substring(DbxService.DEFAULT_API.length());
        }
        return url;
    }
}
