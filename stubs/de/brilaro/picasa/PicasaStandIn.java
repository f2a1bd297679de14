package de.brilaro.picasa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Google's web album (Picasa) feed server and its OAuth2 token endpoint on the
 * loopback interface: the user's album list ("Summer", "Winter"), each album's photo feed (Summer:
 * photos 11 and 12, Winter: photo 21), a photo's feed with its EXIF data and the photos' content, in GData JSON;
 * oauth2/v3/token exchanges a one-time code of the device's Google sign-in for an access
 * and a refresh token, and a refresh token for a new access token. The feeds take the access
 * token "good" and those it issued. Plain HTTP on a port of its own, or HTTPS with a key for
 * Google's host names (picasaweb.google.com, www.googleapis.com, accounts.google.com; the
 * keystore stubs/de/brilaro/picasa/picasa-server.p12, password "standin"), where the machine
 * resolves those names to loopback and trusts that key: the app's fixed addresses then reach it
 * on port 443. Run it alone with {@code PicasaStandIn <port> [<keystore>]}; it prints its feed
 * base.
 */
public final class PicasaStandIn implements AutoCloseable {
    private static final String NS = "http://schemas.google.com/photos/2007#";
    /** the albums 1 and 2 */
    private static final String[] TITLES = {"Summer", "Winter"};
    /** each album's photos: id (its album's id, then its number), width, height */
    private static final int[][][] PHOTOS = {{{11, 640, 480}, {12, 800, 600}}, {{21, 600, 800}}};
    private final HttpServer mServer;
    private final String mBase;
    private final Set<String> mAccessTokens = new HashSet<>();
    private final Set<String> mRefreshTokens = new HashSet<>();
    /** a photo's id -> its content */
    private final Map<String, byte[]> mContents = new HashMap<>();

    public PicasaStandIn() throws IOException {
        this(0);
    }

    public PicasaStandIn(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), null);
    }

    /** HTTPS with the keystore's key (password "standin"), its feeds below https://picasaweb.google.com/data. */
    public PicasaStandIn(int port, File keystore) throws IOException, GeneralSecurityException {
        this(HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), keystore);
    }

    private PicasaStandIn(HttpServer server, File keystore) throws IOException {
        mServer = server;
        if (server instanceof HttpsServer) {
            try (FileInputStream in = new FileInputStream(keystore)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, "standin".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "standin".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
                ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        mAccessTokens.add("good");
        mServer.createContext("/data/", this::handle);
        mServer.createContext("/oauth2/v3/token", this::token);
        mServer.start();
        mBase = server instanceof HttpsServer ? "https://picasaweb.google.com/data"
                : "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/data";
    }

    /** The content of photo 11, 12 or 21. */
    public PicasaStandIn photo(String id, byte[] content) {
        mContents.put(id, content);
        return this;
    }

    /** Exchanges a code of the device's sign-in or a refresh token for tokens. */
    private synchronized void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String grant = form.get("grant_type");
        boolean client = form.get("client_id") != null && !form.get("client_id").isEmpty() && form.get("client_secret") != null;
        String refresh;
        if (client && "authorization_code".equals(grant) && String.valueOf(form.get("code")).startsWith("code-")) {
            refresh = "rt-" + Long.toHexString(new SecureRandom().nextLong());
            mRefreshTokens.add(refresh);
        } else if (client && "refresh_token".equals(grant) && mRefreshTokens.contains(form.get("refresh_token"))) {
            refresh = form.get("refresh_token");
        } else {
            send(ex, 400, "{\"error\": \"invalid_grant\", \"error_description\": \"code or refresh token not valid\"}");
            return;
        }
        String access = "at-" + Long.toHexString(new SecureRandom().nextLong());
        mAccessTokens.add(access);
        send(ex, 200, "{\"access_token\": \"" + access + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600, \"refresh_token\": \"" + refresh + "\"}");
    }

    /** the feed base, e.g. http://127.0.0.1:port/data */
    public String getBase() {
        return mBase;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !mAccessTokens.contains(auth.substring(7))) {
            send(ex, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        String feed;
        String album = path.matches("/data/feed/api/user/default/albumid/[12]") ? path.substring(path.length() - 1) : "";
        String id = query.replaceAll(".*photoid=(\\d+).*", "$1");
        if (path.equals("/data/feed/api/user/default/")) {
            feed = "{\"feed\": {\"title\": {\"$t\": \"me\"}, \"category\": [{\"term\": \"" + NS + "user\"}],"
                    + " \"entry\": [" + album("1", TITLES[0]) + "," + album("2", TITLES[1]) + "]}}";
        } else if (!album.isEmpty() && !query.contains("photoid")) {
            int[][] photos = PHOTOS[Integer.parseInt(album) - 1];
            StringBuilder entries = new StringBuilder();
            for (int[] p : photos) {
                entries.append(entries.length() > 0 ? "," : "").append(photo(album, String.valueOf(p[0]), p[1], p[2]));
            }
            feed = "{\"feed\": {\"title\": {\"$t\": \"" + TITLES[Integer.parseInt(album) - 1] + "\"}, \"category\": [{\"term\": \"" + NS + "album\"}],"
                    + " \"gphoto$numphotos\": {\"$t\": \"" + photos.length + "\"}, \"entry\": [" + entries + "]}}";
        } else if (!album.isEmpty() && size(id) != null && id.startsWith(album)) {
            feed = "{\"feed\": {\"title\": {\"$t\": \"p" + id + ".jpg\"}, \"category\": [{\"term\": \"" + NS + "photo\"}],"
                    + " \"gphoto$width\": {\"$t\": \"" + size(id)[1] + "\"}, \"gphoto$timestamp\": {\"$t\": \"1400000000000\"},"
                    + " \"media$group\": {\"media$content\": [{\"url\": \"" + mBase + "/img/" + id + ".jpg\"}]},"
                    + " \"exif$tags\": {\"exif$make\": {\"$t\": \"Cam\"}}}}";
        } else if (path.matches("/data/img/\\d+\\.jpg") && size(path.substring(10, path.length() - 4)) != null) {
            id = path.substring(10, path.length() - 4);
            byte[] content = mContents.getOrDefault(id, ("jpeg-" + id).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, content.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(content);
            }
            return;
        } else {
            send(ex, 404, "{\"error\": \"not found\"}");
            return;
        }
        send(ex, 200, feed);
    }

    private String album(String id, String title) {
        return "{\"title\": {\"$t\": \"" + title + "\"}, \"category\": [{\"term\": \"" + NS + "album\"}],"
                + " \"link\": [{\"rel\": \"http://schemas.google.com/g/2005#feed\", \"href\": \"" + mBase
                + "/feed/api/user/default/albumid/" + id + "?alt=json\"}]}";
    }

    /** the photo's id, width and height, null when no album holds it */
    private static int[] size(String id) {
        for (int[][] photos : PHOTOS) {
            for (int[] p : photos) {
                if (String.valueOf(p[0]).equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    private String photo(String album, String id, int w, int h) {
        return "{\"title\": {\"$t\": \"p" + id + ".jpg\"}, \"category\": [{\"term\": \"" + NS + "photo\"}],"
                + " \"gphoto$width\": {\"$t\": \"" + w + "\"}, \"gphoto$height\": {\"$t\": \"" + h + "\"},"
                + " \"media$group\": {\"media$content\": [{\"url\": \"" + mBase + "/img/" + id + ".jpg\"}]},"
                + " \"link\": [{\"rel\": \"http://schemas.google.com/g/2005#feed\", \"href\": \"" + mBase
                + "/feed/api/user/default/albumid/" + album + "?alt=json&photoid=" + id + "\"}]}";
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

    /** Serves the feeds until the process is stopped. */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        PicasaStandIn server = args.length > 1 ? new PicasaStandIn(Integer.parseInt(args[0]), new File(args[1]))
                : new PicasaStandIn(Integer.parseInt(args[0]));
        System.out.println("Picasa stand-in: " + server.getBase());
    }
}
