package de.brilaro.ds.onlineassets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Test server for the online-assets data source on the loopback interface (the app host uses standin.OnlineAssetsStandIn): the
 * design category 7 with the design element 42 "Summer" (JSON with its article and tags) and its preview image. The query of
 * the last request is kept.
 */
public final class OnlineAssetsTestServer implements AutoCloseable {
    private final HttpServer mServer;
    private volatile String mLastQuery;

    public OnlineAssetsTestServer() throws IOException {
        this(0);
    }

    public OnlineAssetsTestServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    /** the API base, e.g. http://127.0.0.1:port/api */
    public String getApiBase() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/api";
    }

    public String getLastQuery() {
        return mLastQuery;
    }

    private void handle(HttpExchange ex) throws IOException {
        mLastQuery = ex.getRequestURI().getQuery();
        String path = ex.getRequestURI().getPath();
        byte[] data;
        int code = 200;
        String summer = "{\"id\": 42, \"name\": \"Summer\", \"score\": 10, \"customScore\": 5, \"visible\": true,"
                + " \"articles\": [{\"id\": \"1000\"}],"
                + " \"tags\": [\"multicolor\", \"style_preview_count-portrait-3\"]}";
        if (path.equals("/api/designElements/42")) {
            data = summer.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/categories")) {
            data = "[{\"id\": \"7\", \"name\": \"Seasons\", \"representatives\": [42]}]".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/categories/7/designElements")) {
            data = ("[" + summer + "]").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/api/designElements/42-preview-")) {
            data = "png-42".getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            data = "{}".getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
