package de.brilaro.dbx;

import de.brilaro.httpclient.HTTPRequestBuilder;

/**
 * Requests on behalf of one token. Every request carries the token as Bearer header; requests to
 * the public API address go to the service's API endpoint instead (see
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

    CharSequence mapURL(CharSequence url) {
        String s = url.toString();
        if (s.startsWith(DbxService.DEFAULT_API) && !DbxService.DEFAULT_API.equals(mApiEndpoint)) {
            return mApiEndpoint + s.substring(DbxService.DEFAULT_API.length());
        }
        return url;
    }
}
