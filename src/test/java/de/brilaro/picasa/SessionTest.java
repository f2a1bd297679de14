package de.brilaro.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTest {
    private static final String NS = "http://schemas.google.com/photos/2007#";
    private HttpServer mServer;
    private String mBase;

    /**
     * Stand-in for the photo feed server on the loopback interface: the user's album list, one
     * album feed and one photo feed, in GData JSON; only "Bearer good" is accepted.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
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

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/data/", this::handle);
        mServer.start();
        mBase = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/data";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Session session(String accessToken) {
        PicasaClient client = new PicasaClient("app", "secret", "https://app.example/cb", PicasaClient.Scope.PICASA_READ,
                PicasaClient.ResponseType.CODE);
        PicasaToken token = new PicasaToken(new JSONObject("{\"access_token\": \"" + accessToken + "\", \"refresh_token\": \"r\"}"));
        Session s = new Session(Service.create(client), token, new Endpoint(mBase));
        return s;
    }

    @Test
    public void walksAlbumsAndPhotos() {
        Session s = session("good");
        Folder root = s.getRootNode().assertOk().get();
        List<Node> albums = root.getEntries();
        assertEquals(2, albums.size());
        assertEquals("Summer", albums.get(0).getTitle());

        Folder album = (Folder) s.getNode(albums.get(0).getUrl()).assertOk().get();
        assertEquals(Node.NodeKind.ALBUM, album.getKind());
        assertEquals(2, album.getPhotoCount());
        File p = (File) album.getEntries().get(0);
        assertEquals(640, p.getWidth());
        assertTrue(p.getContentUrl().endsWith("/img/11.jpg"));

        File photo = (File) s.getNode(p.getUrl()).assertOk().get();
        assertEquals("Cam", photo.getMetaData().getExif().get("make"));
        assertEquals(1400000000000L, photo.getMetaData().getTakenAt());
    }

    @Test
    public void mapsFailuresToPicasaErrors() {
        Result<Folder, PicasaErr> denied = session("bad").getRootNode();
        assertEquals(PicasaErrorType.InvalidAuthToken, denied.getErr().getType());
        Result<Node, PicasaErr> missing = session("good").getNode(mBase + "/feed/api/user/default/albumid/9?alt=json");
        assertEquals(PicasaErrorType.ResourceNotFound, missing.getErr().getType());
        assertEquals(PicasaErrorType.ResourceNotFound, session("good").getNode("albumid/1").getErr().getType());
        // a folder feed asked for as a photo
        Result<Node, PicasaErr> wrongKind = session("good").getNode(mBase + "/feed/api/user/default/albumid/1?alt=json",
                Node.NodeKind.PHOTO, -1, -1);
        assertEquals(PicasaErrorType.Other, wrongKind.getErr().getType());
    }
}
