package de.brilaro.dbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Dropbox HTTP API v2 (Dropbox's servers) on the loopback interface:
 * users/get_current_account, files/list_folder and files/list_folder/continue over an in-memory
 * folder tree, answering pages of at most {@code pageSize} entries. Only the given access token
 * is accepted. Run it alone with
 * {@code DropboxStandIn <port> <token> <folder> <file>...}; the app reaches it through
 * {@code DbxService.setEndpoints(<api base it prints>, ...)}.
 */
public final class DropboxStandIn implements AutoCloseable {
    private final HttpServer mServer;
    private final String mToken;
    private final int mPageSize;
    /**
     * folder path (lower case, "" for the root) -> its entries' metadata
     */
    private final Map<String, List<JSONObject>> mFolders = new LinkedHashMap<>();
    final List<String> requests = new ArrayList<>();

    public DropboxStandIn(String token, int pageSize) throws IOException {
        this(0, token, pageSize);
    }

    public DropboxStandIn(int port, String token, int pageSize) throws IOException {
        mToken = token;
        mPageSize = pageSize;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/2/", this::handle);
        mServer.start();
    }

    public String getApiBase() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/2/";
    }

    public DropboxStandIn folder(String path) {
        mFolders.computeIfAbsent(path.toLowerCase(), p -> new ArrayList<>());
        int slash = path.lastIndexOf('/');
        if (slash >= 0 && !path.isEmpty()) {
            String parent = path.substring(0, slash);
            if (!parent.equals(path)) {
                folder(parent);
                addEntry(parent, "folder", path.substring(slash + 1), 0);
            }
        }
        return this;
    }

    public DropboxStandIn file(String folder, String name, long size) {
        folder(folder);
        addEntry(folder, "file", name, size);
        return this;
    }

    private void addEntry(String folder, String tag, String name, long size) {
        List<JSONObject> entries = mFolders.get(folder.toLowerCase());
        String path = folder + "/" + name;
        for (JSONObject e : entries) {
            if (e.getString("path_lower").equals(path.toLowerCase())) {
                return;
            }
        }
        JSONObject o = new JSONObject();
        o.put(".tag", tag);
        o.put("name", name);
        o.put("path_lower", path.toLowerCase());
        o.put("path_display", path);
        o.put("id", "id:" + path.toLowerCase());
        if (tag.equals("file")) {
            o.put("size", size);
            o.put("rev", "r" + Math.abs(path.hashCode()));
            o.put("server_modified", "2017-06-01T10:00:00Z");
        }
        entries.add(o);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = readAll(ex.getRequestBody());
        synchronized (requests) {
            requests.add(path);
        }
        if (!("Bearer " + mToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error_summary\": \"invalid_access_token/\"}");
            return;
        }
        switch (path) {
            case "/2/users/get_current_account":
                send(ex, 200, "{\"account_id\": \"dbid:standin\"}");
                return;
            case "/2/files/list_folder": {
                String folder = new JSONObject(body).getString("path").toLowerCase();
                if (!mFolders.containsKey(folder)) {
                    send(ex, 409, "{\"error_summary\": \"path/not_found/..\"}");
                    return;
                }
                send(ex, 200, page(folder, 0).toString());
                return;
            }
            case "/2/files/list_folder/continue": {
                // the cursor is "<folder>|<offset>"
                String cursor = new JSONObject(body).getString("cursor");
                int bar = cursor.lastIndexOf('|');
                send(ex, 200, page(cursor.substring(0, bar), Integer.parseInt(cursor.substring(bar + 1))).toString());
                return;
            }
            default:
                send(ex, 400, "unknown endpoint " + path);
        }
    }

    private JSONObject page(String folder, int offset) {
        List<JSONObject> entries = mFolders.get(folder);
        int end = Math.min(entries.size(), offset + mPageSize);
        JSONArray arr = new JSONArray();
        for (int i = offset; i < end; i++) {
            arr.put(new JSONObject(entries.get(i).toString()));
        }
        JSONObject o = new JSONObject();
        o.put("entries", arr);
        o.put("cursor", folder + "|" + end);
        o.put("has_more", end < entries.size());
        return o;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * Serves one folder with the given files until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        DropboxStandIn server = new DropboxStandIn(Integer.parseInt(args[0]), args[1], 100);
        for (int i = 3; i < args.length; i++) {
            server.file(args[2], args[i], args[i].length());
        }
        System.out.println("Dropbox stand-in: " + server.getApiBase());
    }
}
