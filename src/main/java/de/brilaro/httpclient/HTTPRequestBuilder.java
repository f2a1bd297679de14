/*
 * Collects the settings of an HTTP call through chained setters and freezes them with prepare into
 * an HTTPRequest. Static helpers then run a request and return its result as text, a file, a
 * caller-consumed stream or raw output. The static initializer sets up class-wide state, the
 * checker thread count, the shared forced-timeout executor and the default engine, and prepare
 * passes that executor and engine into every request. The static default timeouts and
 * force-timeout flag are read only when a builder is constructed, so they must be set before
 * creating the builders that should use them.
 */
package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

public class HTTPRequestBuilder {
    /**
     * -1 means no timeout configured; the constructor then leaves the matching unit null.
     */
    private static long DEFAULT_CONNECTION_TIMEOUT_MS = -1L;
    private static long DEFAULT_REQUEST_TIMEOUT_MS = -1L;

    private static final String V_USERAGENT = "wdy-httpclient";
    private static boolean mForceTimeoutDefault;
    private static Logger sLogger = LoggerFactory.getLogger(HTTPRequestBuilder.class);
    /**
     * Size of the forced-timeout pool: 16 off Android, replaced by the static block when running
     * on Android.
     */
    static int NUM_CHECK_THREADS = 16;

    private static ThreadGroup sThreadGroup;

    private static ExecutorService sForcedTimeoutExecutor;


    private static HTTPClientEngine sHttpDefaultEngine;

    static {
        // on Android, the number of checker threads depends on the SDK level
        try {
            // Off Android Class.forName throws, the catch swallows it and NUM_CHECK_THREADS keeps
            // its initial 16.
            final Class<?> buildVersionClass = Class.forName("android.os.Build$VERSION");
            NUM_CHECK_THREADS = 4;
            final Field sdkIntField = buildVersionClass.getDeclaredField("SDK_INT");
            final int sdkInt = (int) sdkIntField.get(buildVersionClass);
            // The checks run in ascending order so the last match wins, e.g. SDK 19 stays at 4,
            // SDK 22 ends at 8, SDK 26 ends at 16.
            if (sdkInt >= 21) { // Lollipop
                NUM_CHECK_THREADS = 8;
            }

            if (sdkInt >= 23) { // Marshmallow
                NUM_CHECK_THREADS = 16;
            }

        } catch (Exception e) {
            // ignore and hope the best.
        }

        sThreadGroup = ThreadUtils.getUppermostThreadGroup();
        // Created after the Android check so the pool is sized with the adjusted thread count; one
        // pool serves all requests in the process.
        sForcedTimeoutExecutor = new ForkedExecutorService(NUM_CHECK_THREADS, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "HTTPClient-forceTimeout"));

        sHttpDefaultEngine = new ImplClientEngineURLConnection();

    }

    private Map<String, List<String>> mHeaders = new TreeMap<>();
    private HTTPBody mBody;
    private String mMethod;
    private CharSequence mUrl;
    private TimeUnit mConnectionTimeoutTU;
    /**
     * Copied from the static default at construction time, together with the unit chosen in the
     * constructor.
     */
    private long mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
    private TimeUnit mRequestTimoutTU;
    private long mRequestTimeout;
    private boolean mForceTimeout;
    private boolean mMetrics;
    private HTTPClientEngine mHttpEngine;


    public HTTPRequestBuilder setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * Sets the default connection and read/write timeouts in milliseconds. Both default to -1.
     */
    public static void setDefaultTimeouts(long connectionTimeout, long socketTimeout) {
        // Only builders constructed afterwards see these values, because the constructor and field
        // initializer copy them.
        DEFAULT_REQUEST_TIMEOUT_MS = socketTimeout;
        DEFAULT_CONNECTION_TIMEOUT_MS = connectionTimeout;
    }

    public static void setForceTimeoutDefault(boolean val) {
        mForceTimeoutDefault = val;
    }


    public HTTPRequestBuilder() {
        // A negative default yields a null unit: the initial -1 gives timeout -1 with unit null,
        // while setDefaultTimeouts(5000, 10000) gives 5000 ms and 10000 ms.
        mConnectionTimeoutTU = DEFAULT_CONNECTION_TIMEOUT_MS >= 0 ? TimeUnit.MILLISECONDS : null;
        mRequestTimoutTU = DEFAULT_REQUEST_TIMEOUT_MS >= 0 ? TimeUnit.MILLISECONDS : null;
        mRequestTimeout = DEFAULT_REQUEST_TIMEOUT_MS;
        mForceTimeout = mForceTimeoutDefault;
        mMetrics = false;
    }

    public HTTPRequestBuilder setMethod(Method method) {
        mMethod = method.name();
        return this;
    }

    public HTTPRequestBuilder setURL(CharSequence url) {
        mUrl = url;
        return this;
    }

    /**
     * Appends rather than replaces: repeated calls with one key keep all values in call order,
     * e.g. Accept-Encoding becomes [gzip, deflate]. Keys are compared by exact TreeMap string
     * order, so names differing in case stay separate entries. A call with no values still creates
     * an empty list for the key.
     */
    public HTTPRequestBuilder putHeader(String key, String... value) {
        List<String> vals = mHeaders.get(key);
        if (vals == null) {
            vals = new ArrayList<>(2);
            mHeaders.put(key, vals);
        }

        for (String v : value) {
            vals.add(v);
        }


        return this;
    }

    /**
     * When no engine is set, prepare falls back to the shared URLConnection-based default engine.
     */
    public void setHttpClientEngine(HTTPClientEngine engine) {
        mHttpEngine = engine;
    }

    public HTTPRequestBuilder setBody(HTTPBody body) {
        mBody = body;
        // Removing first makes the body's content type replace any earlier Content-Type instead of
        // being appended to it; a null content type leaves existing headers untouched.
        String contentType = body.getContentType();
        if (contentType != null) {
            mHeaders.remove("Content-Type");
            putHeader("Content-Type", contentType);
        }
        return this;
    }

    /**
     * Freezes this builder into an immutable but re-usable request.
     */
    public HTTPRequest prepare() {
        // Each value list is copied and wrapped, so later putHeader calls on this builder cannot
        // reach an already prepared request and one builder can produce several independent
        // requests.
        TreeMap<String, List<String>> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> it : mHeaders.entrySet()) {
            headers.put(it.getKey(), Collections.unmodifiableList(new ArrayList<>(it.getValue())));
        }
        HTTPClientEngine engine = mHttpEngine != null ? mHttpEngine : sHttpDefaultEngine;


        return new HTTPRequest(mBody, Collections.unmodifiableMap(headers), mConnectionTimeout, mConnectionTimeoutTU, mRequestTimeout, mRequestTimoutTU, mForceTimeout, sForcedTimeoutExecutor, mUrl, mMethod, mMetrics, engine);
    }

    public HTTPRequestBuilder setMetricsEnabled(boolean enabled) {
        mMetrics = enabled;
        return this;
    }

    public HTTPRequestBuilder setConnectionTimeout(long time, TimeUnit unit) {
        mConnectionTimeout = time;
        mConnectionTimeoutTU = unit;
        return this;
    }

    public HTTPRequestBuilder setReadWriteTimeout(long time, TimeUnit unit) {
        mRequestTimeout = time;
        mRequestTimoutTU = unit;
        return this;
    }

    public HTTPRequestBuilder setForceTimeout(boolean forceTimeout) {
        mForceTimeout = forceTimeout;
        return this;
    }

    @Override
    public String toString() {
        return "HTTPRequestBuilder{" +
                " method='" + mMethod + '\'' +
                ", url=" + mUrl +
                ", headers=" + mHeaders +
                ", body=" + mBody +
                '}';
    }

    public static Result<HTTPResponse<String>, HTTPErr> asText(HTTPRequest request) {
        // The whole response body is buffered in memory before it is decoded.
        BBuffer buf = new BBuffer();
        //TODO improve performance, by consuming the stream directly
        Result<HTTPResponse<None>, HTTPErr> execute = request.execute(buf);
        final String text;
        try {
            // Decoding runs even when execute returned an error; if decoding throws, the resulting
            // Io HTTPErr is returned instead of the execute result.
            text = InternalUtil.readUTF(new ByteArrayInputStream(buf.getBackingBuffer(), 0, buf.size()));
        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }
        // The decoded text is set as content on the execute result through ifOk, which keeps the
        // response's other data.
        return execute.ifOk(ok -> Result.ok(ok.setContent(text)));
    }

    public static Result<HTTPResponse<File>, HTTPErr> asFile(HTTPRequest request, File dstFile) {
        try {
            // Opening can throw, e.g. when the parent directory does not exist; that IOException,
            // like one from close, is turned into an Io HTTPErr.
            FileOutputStream out = new FileOutputStream(dstFile);
            final Result<HTTPResponse<None>, HTTPErr> execute;
            try {
                execute = request.execute(out);
            } finally {
                out.close();
            }
            return execute.ifOk(ok -> Result.ok(ok.setContent(dstFile)));

        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }
    }

    public static <T> Result<HTTPResponse<T>, HTTPErr> asInputStream(HTTPRequest request, HttpResponseStreamConsumer<T> consumer) {
        // The consumer decides how the body is read and what content the response carries.
        return request.execute(consumer);
    }


    /**
     * Directly stream into the output stream.
     */
    public static Result<HTTPResponse<None>, HTTPErr> transferToOutputStream(HTTPRequest request, OutputStream outputStream) {
        // The stream is not closed here, unlike in asFile; the caller owns it.
        return request.execute(outputStream);
    }

    /**
     * Creates a GET request downloading a JSON object or array from the net.
     */
    public static Result<HTTPResponse<String>, HTTPErr> getJSON(CharSequence url) {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(url);
        // Every JSON and form helper sets the same three headers: a fixed user agent, a JSON
        // Accept and a two-valued Accept-Encoding.
        b.putHeader("User-Agent", V_USERAGENT);
        b.putHeader("Accept", "application/json");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        b.setMethod(Method.GET);

        return asText(b.prepare());
    }

    /**
     * Creates a GET request downloading a JSON object or array from the net.
     */
    public static Result<HTTPResponse<String>, HTTPErr> getText(CharSequence url) {
        // Sends exactly the getJSON request, including its JSON Accept header.
        return getJSON(url);
    }

    /**
     * Creates a PUT request for uploading a JSON object or array to the server.
     */
    public static Result<HTTPResponse<String>, HTTPErr> putJSON(CharSequence url, String json) {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(url);
        b.putHeader("User-Agent", V_USERAGENT);
        b.putHeader("Accept", "application/json");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        // setBody also replaces Content-Type with the JSON body's type when the body reports one.
        b.setBody(HTTPBody.createFromJSON(json));
        b.setMethod(Method.PUT);

        return asText(b.prepare());
    }

    /**
     * Creates a DELETE request and reads the JSON response as text.
     */
    public static Result<HTTPResponse<String>, HTTPErr> deleteJSON(CharSequence url) {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(url);
        b.putHeader("User-Agent", V_USERAGENT);
        b.putHeader("Accept", "application/json");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        b.setMethod(Method.DELETE);

        return asText(b.prepare());
    }

    public static Result<HTTPResponse<String>, HTTPErr> postJSON(CharSequence url, String json) {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(url);
        b.putHeader("User-Agent", V_USERAGENT);
        b.putHeader("Accept", "application/json");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        b.setBody(HTTPBody.createFromJSON(json));
        b.setMethod(Method.POST);


        return asText(b.prepare());
    }


    public static Result<HTTPResponse<String>, HTTPErr> postForm(CharSequence url, Map<String, String> textKeyVal) {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(url);
        b.putHeader("User-Agent", V_USERAGENT);
        b.putHeader("Accept", "application/json");
        b.putHeader("Accept-Encoding", "gzip", "deflate");
        HTTPBody.HTTPFormURLEncodeBuilder formBuilder = HTTPBody.createFormURLEncoded();
        // Each map entry becomes one form parameter, added in the map's iteration order; an empty
        // map yields a form with no parameters.
        for (Map.Entry<String, String> entry : textKeyVal.entrySet()) {
            formBuilder.addParam(entry.getKey(), entry.getValue());
        }
        b.setBody(formBuilder.finish());
        b.setMethod(Method.POST);


        return asText(b.prepare());
    }


}
