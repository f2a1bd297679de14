/*
 * Holds one fully configured HTTP call and hands itself to its engine to run. The call's parts are
 * the method, URL, headers, body, connection and read/write timeouts, the metrics flag, the
 * executor for forced timeouts and the engine. HTTPRequestBuilder.prepare creates instances and
 * passes in a copied, unmodifiable header map. Every field is final, so one instance can be
 * executed more than once. Both execute overloads delegate to the engine; the OutputStream variant
 * first adapts the stream into a response consumer.
 */
package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import std.None;
import std.Result;

public class HTTPRequest {
    private final HTTPBody mBody;
    private final Map<String, List<String>> mHeaders;
    private final long mConnectionTimeout;
    private final TimeUnit mConnectionTimeoutTU;
    private final long mRequestTimeout;
    private final TimeUnit mRequestTimoutTU;
    private final boolean mForceTimeout;
    private final ExecutorService mForcedTimeoutExecutor;
    private final CharSequence mUrl;
    private final String mMethod;
    private final HTTPClientEngine mEngine;
    private final boolean mMetrics;

    public HTTPRequest(HTTPBody body, Map<String, List<String>> headers, long connectionTimeout, TimeUnit connectionTimeoutTU, long requestTimeout, TimeUnit requestTimoutTU, boolean forceTimeout, ExecutorService forcedTimeoutExecutor, CharSequence url, String method, boolean metrics, HTTPClientEngine engine) {
        mBody = body;
        mHeaders = headers;
        mConnectionTimeout = connectionTimeout;
        mConnectionTimeoutTU = connectionTimeoutTU;
        mRequestTimeout = requestTimeout;
        mRequestTimoutTU = requestTimoutTU;
        mForceTimeout = forceTimeout;
        mForcedTimeoutExecutor = forcedTimeoutExecutor;
        mUrl = url;
        mMethod = method;
        mEngine = engine;
        mMetrics = metrics;
    }

    public boolean areMetricsEnabled() {
        return mMetrics;
    }

    public HTTPBody getBody() {
        return mBody;
    }

    public long getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public TimeUnit getConnectionTimeoutTU() {
        return mConnectionTimeoutTU;
    }

    public HTTPClientEngine getEngine() {
        return mEngine;
    }

    public boolean isForceTimeout() {
        return mForceTimeout;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public String getMethod() {
        return mMethod;
    }

    /**
     * Returns the request timeout, whose unit comes from getRequestTimoutTU; with unset builder
     * defaults this is -1 paired with a null unit.
     */
    public long getReadWriteTimeout() {
        return mRequestTimeout;
    }

    public TimeUnit getRequestTimoutTU() {
        return mRequestTimoutTU;
    }

    public CharSequence getUrl() {
        return mUrl;
    }

    public Result<HTTPResponse<None>, HTTPErr> execute(OutputStream out) {
        // The lambda copies the whole response stream into out and yields None.NIL, so the
        // resulting response carries no content of its own; this method does not close out.
        return getEngine().execute(this, (response, inputStream) -> {
            InternalUtil.transfer(inputStream, out);
            return None.NIL;
        });
    }

    /**
     * The consumer receives the response and its input stream from the engine, and whatever it
     * returns becomes the response content type T.
     */
    public <T> Result<HTTPResponse<T>, HTTPErr> execute(HttpResponseStreamConsumer<T> consumer) {
        return getEngine().execute(this, consumer);
    }

    @Override
    public String toString() {
        return "HTTPRequest{" + ", mMethod='" + mMethod + '\''
                + ", mUrl=" + mUrl
                + ", headers=" + mHeaders + "mBody=" + mBody + '}';
    }
    /**
     * This is the builder's single static pool, so every prepared request shares the same
     * executor.
     */
    public ExecutorService getForcedTimeoutExecutor() {
        return mForcedTimeoutExecutor;
    }
}
