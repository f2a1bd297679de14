package de.brilaro.httpclient;

import std.Err;

/**
 * A request that produced no HTTP response: a URL that cannot be parsed, or a transport failure
 * (the cause is then an io.IOErr, of type Timeout for timeouts).
 */
public class HTTPErr extends Err<HTTPErr.HTTPErrType> {

    public enum HTTPErrType {
        InvalidUri,
        Io
    }

    public HTTPErr(HTTPErrType type, Throwable cause) {
        super(type, cause);
    }

    public HTTPErr(HTTPErrType type, Err<?> cause) {
        super(type, cause);
    }
}
