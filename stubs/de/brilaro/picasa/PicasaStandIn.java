package de.brilaro.picasa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google's web album (Picasa) feed server on the loopback interface: the user's
 * album list ("Summer", "Winter"), the photo feed of album 1 (photos 11 and 12), one photo's
 * feed with its EXIF data and the photos' content, in GData JSON. Only the access token
 * "good" is accepted. Run it alone with {@code PicasaStandIn <port>}; the app's session reaches
 * it through an {@code Endpoint} on the base it prints.
 */
public final class PicasaStandIn implements AutoCloseable {
    private static final String NS = "http://schemas.google.com/photos/2007#";
    private final HttpServer mServer;
    private final String mBase;

    public PicasaStandIn() throws IOException {
        this(0);
    }

    public PicasaStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/data/", this::handle);
        mServer.start();
        mBase = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/data";
    }

    /** the feed base, e.g. http://127.0.0.1:port/data */
    public String getBase() {
        return mBase;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        if (!"Bearer good".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        String feed;
        if (path.equals("/data/feed/api/user/default/")) {
            feed = "{\"feed\": {\"title\": {\"$t\": \"me\"}, \"category\": [{\"term\": \"" + NS + "user\"}],"
                    + " \"entry\": [" + album("1", "Summer") + "," + album("2", "Winter") + "]}}";
        } else if (path.equals("/data/feed/api/user/default/albumid/1") && !query.contains("photoid")) {
            feed = "{\"feed\": {\"title\": {\"$t\": \"Summer\"}, \"category\": [{\"term\": \"" + NS + "album\"}],"
                    + " \"gphoto$numphotos\": {\"$t\": \"2\"}, \"entry\": [" + photo("11", 640, 480) + "," + photo("12", 800, 600) + "]}}";
        } else if (path.equals("/data/feed/api/user/default/albumid/1") && query.contains("photoid=11")) {
            feed = "{\"feed\": {\"title\": {\"$t\": \"p11.jpg\"}, \"category\": [{\"term\": \"" + NS + "photo\"}],"
                    + " \"gphoto$width\": {\"$t\": \"640\"}, \"gphoto$timestamp\": {\"$t\": \"1400000000000\"},"
                    + " \"exif$tags\": {\"exif$make\": {\"$t\": \"Cam\"}}}}";
        } else if (path.matches("/data/img/1[12]\\.jpg")) {
            send(ex, 200, "jpeg-" + path.substring(10, 12));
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

    private String photo(String id, int w, int h) {
        return "{\"title\": {\"$t\": \"p" + id + ".jpg\"}, \"category\": [{\"term\": \"" + NS + "photo\"}],"
                + " \"gphoto$width\": {\"$t\": \"" + w + "\"}, \"gphoto$height\": {\"$t\": \"" + h + "\"},"
                + " \"media$group\": {\"media$content\": [{\"url\": \"" + mBase + "/img/" + id + ".jpg\"}]},"
                + " \"link\": [{\"rel\": \"http://schemas.google.com/g/2005#feed\", \"href\": \"" + mBase
                + "/feed/api/user/default/albumid/1?alt=json&photoid=" + id + "\"}]}";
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
    public static void main(String[] args) throws IOException {
        PicasaStandIn server = new PicasaStandIn(Integer.parseInt(args[0]));
        System.out.println("Picasa stand-in: " + server.getBase());
    }
}
