package de.brilaro.httpclient;

/**
 * The HTTP methods the client sends.
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE
}
