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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Dropbox's servers on the loopback interface: the sign-in (OAuth2 code flow: the
 * authorization page oauth2/authorize signs the user in plainly and redirects to the app's
 * redirect address with a one-time code, oauth2/token exchanges that code for the access token)
 * and the HTTP API v2: users/get_current_account, files/get_metadata, files/list_folder and
 * files/list_folder/continue over an in-memory folder tree, answering pages of at most
 * {@code pageSize} entries, and files/download (the content API) of a file's bytes. Only the
 * given access token is accepted. Run it alone with
 * {@code DropboxStandIn <port> <token> <folder> <local file>...} (the files served in that
 * Dropbox folder); the app reaches it through its configuration's DROPBOX_URL (the base it
 * prints), which it hands to {@code DbxService.setEndpoints}.
 */
public final class DropboxStandIn implements AutoCloseable {
    private final HttpServer mServer;
    private final String mToken;
    private final int mPageSize;
    /**
     * folder path (lower case, "" for the root) -> its entries' metadata
     */
    private final Map<String, List<JSONObject>> mFolders = new LinkedHashMap<>();
    /** a file's path (lower case) -> its content */
    private final Map<String, byte[]> mContents = new HashMap<>();
    /** the one-time codes the authorization page gave -> "client id|redirect address" */
    private final Map<String, String> mCodes = new HashMap<>();
    final List<String> requests = new ArrayList<>();

    public DropboxStandIn(String token, int pageSize) throws IOException {
        this(0, token, pageSize);
    }

    public DropboxStandIn(int port, String token, int pageSize) throws IOException {
        mToken = token;
        mPageSize = pageSize;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/2/", this::handle);
        mServer.createContext("/oauth2/", this::signIn);
        mServer.start();
    }

    public String getApiBase() {
        return getBase() + "2/";
    }

    /** the servers' base address: the API below "2/", the sign-in below "oauth2/" */
    public String getBase() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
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
        return file(folder, name, new byte[(int) size]);
    }

    public DropboxStandIn file(String folder, String name, byte[] content) {
        folder(folder);
        addEntry(folder, "file", name, content.length);
        mContents.put((folder + "/" + name).toLowerCase(), content);
        return this;
    }

    /**
     * The authorization page signs the user in and redirects to the app's address with a code;
     * the token endpoint takes that code once, from the same app and address, for the token.
     */
    private void signIn(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(path.equals("/oauth2/token") ? readAll(ex.getRequestBody()) : ex.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(path);
        }
        if (path.equals("/oauth2/authorize") && "code".equals(q.get("response_type")) && q.get("client_id") != null
                && q.get("redirect_uri") != null) {
            String code = "c" + Long.toHexString(new SecureRandom().nextLong());
            mCodes.put(code, q.get("client_id") + "|" + q.get("redirect_uri"));
            String to = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
                    + (q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Location", to);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals("/oauth2/token") && "authorization_code".equals(q.get("grant_type"))) {
            String app = mCodes.remove(String.valueOf(q.get("code")));
            if (app == null || !app.equals(q.get("client_id") + "|" + q.get("redirect_uri"))) {
                send(ex, 400, "{\"error\": \"invalid_grant\"}");
                return;
            }
            send(ex, 200, "{\"access_token\": \"" + mToken + "\", \"token_type\": \"bearer\", \"account_id\": \"dbid:standin\", \"uid\": \"1\"}");
        } else {
            send(ex, 400, "{\"error\": \"invalid_request\"}");
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String kv : text == null ? new String[0] : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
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
            case "/2/files/get_metadata": {
                String p = new JSONObject(body).getString("path").toLowerCase();
                List<JSONObject> siblings = mFolders.get(p.substring(0, Math.max(0, p.lastIndexOf('/'))));
                for (JSONObject e : siblings == null ? List.<JSONObject>of() : siblings) {
                    if (e.getString("path_lower").equals(p)) {
                        send(ex, 200, e.toString());
                        return;
                    }
                }
                send(ex, 409, "{\"error_summary\": \"path/not_found/..\"}");
                return;
            }
            case "/2/files/download": {
                byte[] content = mContents.get(new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path").toLowerCase());
                if (content == null) {
                    send(ex, 409, "{\"error_summary\": \"path/not_found/..\"}");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, content.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(content);
                }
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
     * Serves one folder with the given local files until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        DropboxStandIn server = new DropboxStandIn(Integer.parseInt(args[0]), args[1], 100);
        for (int i = 3; i < args.length; i++) {
            java.io.File f = new java.io.File(args[i]);
            server.file(args[2], f.getName(), java.nio.file.Files.readAllBytes(f.toPath()));
        }
        System.out.println("Dropbox stand-in: " + server.getBase());
    }
}
