package de.brilaro.httpclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Optional;

/**
 * The status code, headers and the consumed content of a response to a request. Header names are
 * looked up ignoring case.
 */
public final class HTTPResponse<T> {
    private final HTTPRequest mRequest;
    private final int mCode;
    private final Map<String, List<String>> mHeaders;
    private final Optional<T> mContent;

    private HTTPResponse(HTTPRequest request, int code, Map<String, List<String>> headers, Optional<T> content) {
        mRequest = request;
        mCode = code;
        mHeaders = headers;
        mContent = content;
    }

    /**
     * Creates a response without content yet.
     */
    public static <T> HTTPResponse<T> create(HTTPRequest request, int code, Map<String, List<String>> headers, None noContent) {
        TreeMap<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // the status line comes under the null key
            if (e.getKey() != null) {
                copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
        }
        return new HTTPResponse<>(request, code, Collections.unmodifiableMap(copy), Optional.<T>none());
    }

    /**
     * @return a response like this one with the given content
     */
    public <X> HTTPResponse<X> setContent(X content) {
        return new HTTPResponse<>(mRequest, mCode, mHeaders, Optional.some(content));
    }

    public int getCode() {
        return mCode;
    }

    public HTTPRequest getRequest() {
        return mRequest;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return mHeaders;
    }

    public Optional<T> getResponseContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return "HTTPResponse{code=" + mCode + ", url=" + mRequest.getUrl() + "}";
    }
}
