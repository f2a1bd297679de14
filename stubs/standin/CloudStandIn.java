// Stand-in for the maker's cloud ("CMP", the photo and project cloud that de.brilaro.cewe.cmp talks to):
// discovery, login (anna/secret; "restricted" gets a restricted session), one project "p1" with its lock and
// its files (multipart upload, list, content, delete), photos. It runs on the loopback interface.
// Start: java standin.CloudStandIn [--port N]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the cloud server on loopback: discovery, login (anna/secret; "restricted" gets a
 * restricted session), one project "p1" with its lock and its files (multipart upload, list,
 * content, delete).
 */
public class CloudStandIn implements AutoCloseable {
    private final HttpServer server;
    /** file id -> {title, bytes} */
    public final Map<String, Object[]> files = new LinkedHashMap<>();
    /** photo id -> {file name, bytes, md5 hex} */
    public final Map<String, Object[]> photos = new LinkedHashMap<>();
    /** lock hint of the project "p1" */
    public String lockHint;
    /** project id -> its fields as the cloud keeps them; "p1" is there from the start */
    private final Map<String, JSONObject> projects = new LinkedHashMap<>();
    /** project id -> its files (file id -> {title, bytes}); "p1"'s are {@link #files} */
    private final Map<String, Map<String, Object[]>> projectFiles = new LinkedHashMap<>();
    /** project id -> the ids of the photos connected to it */
    private final Map<String, List<String>> projectPhotos = new LinkedHashMap<>();
    /** project id -> the lock id of its current lock */
    private final Map<String, String> locks = new LinkedHashMap<>();
    private int nextFile = 1;
    private int nextLock = 1;
    private int nextProject = 2;

    public CloudStandIn() throws IOException {
        this(0);
    }

    /**
     * @param port the port on loopback, 0 for any free one
     */
    public CloudStandIn(int port) throws IOException {
        projects.put("p1", new JSONObject().put("title", "Holiday book").put("productDescription", "book"));
        projectFiles.put("p1", files);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String discoveryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/discovery";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("/$", "");
        String query = ex.getRequestURI().getRawQuery();
        String m = ex.getRequestMethod();
        List<String> seg = Arrays.asList(path.substring(1).split("/"));
        if (path.equals("/discovery")) {
            send(ex, 200, new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/").toString());
            return;
        }
        if (!"key".equals(ex.getRequestHeaders().getFirst("apiAccessKey"))) {
            send(ex, 401, "");
            return;
        }
        String key = String.join("/", seg.subList(1, seg.size()));
        if (key.equals("account/session") && m.equals("POST")) {
            JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String user = login.getString("login");
            // a password login, or a login with the refresh token "t1" a password login hands out
            if (login.has("refreshToken") ? !login.getString("refreshToken").equals("t1") : !login.getString("password").equals("secret")) {
                send(ex, 200, "{\"code\":101,\"message\":\"invalid login\"}");
                return;
            }
            send(ex, 200, "{\"session\":{\"cldId\":\"cld-" + user + "\",\"restricted\":" + user.equals("restricted")
                    + "},\"refreshToken\":{\"tokenId\":\"t1\"}}");
            return;
        }
        if (!ex.getRequestHeaders().containsKey("cldId")) {
            send(ex, 401, "");
            return;
        }
        if (key.equals("account/session") && m.equals("DELETE")) {
            send(ex, 200, "");
        } else if (key.equals("system/redirect")) {
            send(ex, 200, "{\"url\":\"https://upgrade.example/shop\"}");
        } else if (key.equals("photos") && m.equals("POST")) {
            Object[] up = parseUpload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            String id = "ph" + (photos.size() + 1);
            photos.put(id, new Object[]{up[2], up[1], md5((byte[]) up[1])});
            send(ex, 200, photo(id).toString());
        } else if (seg.size() == 3 && seg.get(1).equals("photoSync") && query.toLowerCase().contains("type=md5hash")) {
            JSONArray arr = new JSONArray();
            for (String id : photos.keySet()) {
                if (photos.get(id)[2].equals(seg.get(2))) {
                    arr.put(photo(id));
                }
            }
            send(ex, 200, arr.toString());
        } else if (seg.size() == 4 && seg.get(1).equals("photos") && seg.get(3).equals("content") && query.equals("size=original")) {
            Object[] ph = photos.get(seg.get(2));
            send(ex, ph == null ? 404 : 200, ph == null ? "" : new String((byte[]) ph[1], StandardCharsets.ISO_8859_1));
        } else if ((key.equals("photoEvents") || key.equals("photoEvents/overview")) && m.equals("GET")) {
            // uploaded photos belong to no event: no events, no years
            send(ex, 200, "[]");
        } else if (key.equals("photos") && m.equals("GET")) {
            // the timeline of photos without an event, all in one page
            JSONArray arr = new JSONArray();
            for (String id : photos.keySet()) {
                arr.put(photo(id));
            }
            send(ex, 200, new JSONObject().put("availablePhotosCount", photos.size())
                    .put("lastPage", new JSONObject().put("pageIndex", 0)).put("photos", arr).toString());
        } else if (seg.size() == 3 && seg.get(1).equals("photos") && m.equals("GET")) {
            send(ex, photos.containsKey(seg.get(2)) ? 200 : 404, photos.containsKey(seg.get(2)) ? photo(seg.get(2)).toString() : "");
        } else if (key.equals("projects") && m.equals("GET")) {
            JSONArray arr = new JSONArray();
            for (String id : projects.keySet()) {
                arr.put(project(id));
            }
            send(ex, 200, arr.toString());
        } else if (key.equals("projects") && m.equals("POST")) {
            // a new project, locked for its creator
            String id = "p" + nextProject++;
            JSONObject info = new JSONObject(new String(body, StandardCharsets.UTF_8));
            info.put("tsCreated", System.currentTimeMillis());
            projects.put(id, info);
            projectFiles.put(id, new LinkedHashMap<>());
            lock(id, info.optString("lockHint", null));
            send(ex, 200, project(id).put("lockId", locks.get(id)).toString());
        } else if (seg.size() >= 3 && seg.get(1).equals("projects") && !projects.containsKey(seg.get(2))) {
            send(ex, 404, "no such project");
        } else if (seg.size() == 3 && seg.get(1).equals("projects") && m.equals("GET")) {
            send(ex, 200, project(seg.get(2)).toString());
        } else if (seg.size() == 3 && seg.get(1).equals("projects") && !locked(ex, seg.get(2))) {
            send(ex, 200, "{\"code\":114,\"message\":\"invalid lock\"}");
        } else if (seg.size() == 3 && seg.get(1).equals("projects") && m.equals("PUT")) {
            JSONObject info = projects.get(seg.get(2));
            JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String k : update.keySet()) {
                info.put(k, update.get(k));
            }
            info.put("tsContentChanged", System.currentTimeMillis());
            lock(seg.get(2), update.optString("lockHint", null));
            send(ex, 200, project(seg.get(2)).put("lockId", locks.get(seg.get(2))).toString());
        } else if (seg.size() == 3 && seg.get(1).equals("projects") && m.equals("DELETE")) {
            projects.remove(seg.get(2));
            projectFiles.remove(seg.get(2));
            locks.remove(seg.get(2));
            send(ex, 200, "");
        } else if (seg.size() == 4 && seg.get(3).equals("lockHint") && m.equals("POST")) {
            lock(seg.get(2), new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("lockHint"));
            send(ex, 200, project(seg.get(2)).put("lockId", locks.get(seg.get(2))).toString());
        } else if (seg.size() == 4 && seg.get(3).equals("lockHint") && m.equals("DELETE")) {
            lock(seg.get(2), null);
            send(ex, 200, "");
        } else if (seg.size() == 4 && seg.get(3).equals("photos") && m.equals("GET")) {
            // the photos connected to the project
            JSONArray arr = new JSONArray();
            for (String id : projectPhotos.getOrDefault(seg.get(2), new ArrayList<>())) {
                if (photos.containsKey(id)) {
                    arr.put(photo(id));
                }
            }
            send(ex, 200, arr.toString());
        } else if (seg.size() == 4 && seg.get(3).equals("photos") && !locked(ex, seg.get(2))) {
            send(ex, 200, "{\"code\":114,\"message\":\"invalid lock\"}");
        } else if (seg.size() == 4 && seg.get(3).equals("photos") && m.equals("POST")) {
            JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("photoIds");
            List<String> connected = projectPhotos.computeIfAbsent(seg.get(2), k -> new ArrayList<>());
            for (int i = 0; i < ids.length(); i++) {
                if (!connected.contains(ids.getString(i))) {
                    connected.add(ids.getString(i));
                }
            }
            send(ex, 200, "");
        } else if (seg.size() == 4 && seg.get(3).equals("photos") && m.equals("DELETE")) {
            projectPhotos.getOrDefault(seg.get(2), new ArrayList<>())
                    .removeAll(Arrays.asList(query.substring(query.indexOf("ids=") + 4).split(",")));
            send(ex, 200, "");
        } else if (seg.size() == 4 && seg.get(3).equals("files") && m.equals("GET")) {
            JSONArray arr = new JSONArray();
            for (String id : projectFiles.get(seg.get(2)).keySet()) {
                arr.put(file(seg.get(2), id));
            }
            send(ex, 200, arr.toString());
        } else if (seg.size() == 6 && seg.get(3).equals("files") && seg.get(5).equals("content")) {
            Object[] f = projectFiles.get(seg.get(2)).get(seg.get(4));
            send(ex, f == null ? 404 : 200, f == null ? "" : new String((byte[]) f[1], StandardCharsets.ISO_8859_1));
        } else if (seg.size() == 4 && seg.get(3).equals("files") && !locked(ex, seg.get(2))) {
            send(ex, 200, "{\"code\":114,\"message\":\"invalid lock\"}");
        } else if (seg.size() == 4 && seg.get(3).equals("files") && m.equals("POST")) {
            String id = "f" + nextFile++;
            projectFiles.get(seg.get(2)).put(id, parseUpload(ex.getRequestHeaders().getFirst("Content-Type"), body));
            send(ex, 200, file(seg.get(2), id).toString());
        } else if (seg.size() == 4 && seg.get(3).equals("files") && m.equals("DELETE")) {
            for (String id : query.substring(query.indexOf("ids=") + 4).split(",")) {
                projectFiles.get(seg.get(2)).remove(id);
            }
            send(ex, 200, "");
        } else {
            send(ex, 404, "");
        }
    }

    private boolean locked(HttpExchange ex, String project) {
        return locks.get(project) != null && locks.get(project).equals(ex.getRequestHeaders().getFirst("lockId"));
    }

    /** Locks the project with the hint (a new lock id), or unlocks it with null. */
    private void lock(String project, String hint) {
        if (hint == null) {
            locks.remove(project);
            projects.get(project).remove("lockHint");
        } else {
            locks.put(project, "L" + nextLock++);
            projects.get(project).put("lockHint", hint);
        }
        if (project.equals("p1")) {
            lockHint = hint;
        }
    }

    private JSONObject project(String id) {
        JSONObject info = projects.get(id);
        JSONObject p = new JSONObject().put("id", id).put("title", "").put("productDescription", "")
                .put("clientVersion", "3.3.1").put("orderTxtToken", "").put("tradingPartnerId", 1).put("articleId", 2)
                .put("articleGroupId", 3).put("storageUsedInBytes", 0).put("tsCreated", 1000L).put("tsContentChanged", 2000L);
        for (String k : info.keySet()) {
            p.put(k, info.get(k));
        }
        return p;
    }

    private JSONObject file(String project, String id) {
        Object[] f = projectFiles.get(project).get(id);
        return new JSONObject().put("id", id).put("title", f[0]).put("name", f[0]).put("size", ((byte[]) f[1]).length);
    }

    private JSONObject photo(String id) {
        Object[] ph = photos.get(id);
        return new JSONObject().put("id", id).put("name", ph[0]).put("md5Hash", ph[2]).put("filesize", ((byte[]) ph[1]).length)
                .put("width", 4).put("height", 3).put("timestamp", 1500000000000L).put("tsChanged", 1600000000000L)
                .put("mimeType", "image/jpeg");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {title, content of the part "file", file name of the part "file"} of a multipart/form-data body */
    private static Object[] parseUpload(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String title = null;
        byte[] content = null;
        String filename = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (head.contains("name=\"file\"")) {
                content = value.getBytes(StandardCharsets.ISO_8859_1);
                filename = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            } else if (head.contains("name=\"title\"")) {
                title = value;
            }
        }
        return new Object[]{title, content, filename};
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Runs the server until the process ends; prints its discovery address.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 0;
        System.out.println("cloud stand-in: " + new CloudStandIn(port).discoveryUrl());
    }
}
