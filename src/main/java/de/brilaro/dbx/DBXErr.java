package de.brilaro.dbx;

import std.Err;

/**
 * An error of the Dropbox client.
 */
public class DBXErr extends Err<DBXErr.DBXErrType> {
    public enum DBXErrType {
        /**
         * transport failure, no answer from the server
         */
        Http,
        /**
         * the access token is missing, expired or revoked (401)
         */
        InvalidAccessToken,
        /**
         * the user refused the authorization
         */
        AuthorizationDenied,
        /**
         * the path does not exist (409 path/not_found)
         */
        NotFound,
        /**
         * any other endpoint specific error (409) or a rejected request (400)
         */
        BadInput,
        /**
         * too many requests (429)
         */
        RateLimited,
        /**
         * a server side failure (5xx)
         */
        ServerError,
        /**
         * the answer was not understood
         */
        ProtocolError
    }

    public DBXErr(DBXErrType type, String msg) {
        super(type, msg);
    }

    public DBXErr(DBXErrType type, Err<?> cause) {
        super(type, cause);
    }

    public DBXErr(DBXErrType type, Throwable cause) {
        super(type, cause);
    }
}
