package de.brilaro.httpclient;

import std.Result;

/**
 * Runs a prepared request. Any HTTP status is a response; only failures without a response are
 * HTTPErr.
 */
public interface HTTPClientEngine {
    <T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest request, HttpResponseStreamConsumer<T> consumer);
}
