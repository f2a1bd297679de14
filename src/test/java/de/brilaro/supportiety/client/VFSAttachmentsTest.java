package de.brilaro.supportiety.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VFSAttachmentsTest {
    private HttpServer mServer;
    /**
     * path -> content of ticket 7; folders have null content
     */
    private final Map<String, byte[]> mFiles = new TreeMap<>();

    /**
     * Stand-in for the ticket server on the loopback interface (see Supportiety for the API),
     * holding the files of ticket 7 for session "s1".
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        if (!"s1".equals(ex.getRequestHeaders().getFirst("X-Session")) || !path.startsWith("/api/tickets/7/")) {
            send(ex, 403, new byte[0]);
            return;
        }
        if (path.endsWith("/files")) {
            JSONArray arr = new JSONArray();
            for (String p : mFiles.keySet()) {
                arr.put(describe(p));
            }
            send(ex, 200, arr.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String file = URLDecoder.decode(query.substring("path=".length()), "UTF-8");
        if (ex.getRequestMethod().equals("PUT")) {
            mFiles.put(file, ex.getRequestBody().readAllBytes());
            send(ex, 200, describe(file).toString().getBytes(StandardCharsets.UTF_8));
        } else if (mFiles.get(file) != null) {
            send(ex, 200, mFiles.get(file));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private JSONObject describe(String p) {
        JSONObject o = new JSONObject();
        o.put("name", p.substring(p.lastIndexOf('/') + 1));
        o.put("path", p);
        o.put("folder", mFiles.get(p) == null);
        o.put("size", mFiles.get(p) == null ? 0 : mFiles.get(p).length);
        o.put("lastMod", 1000L);
        return o;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        mFiles.put("/logs", null);
        mFiles.put("/logs/app.txt", "log line".getBytes(StandardCharsets.UTF_8));
        mFiles.put("/screen.png", new byte[]{1, 2, 3});
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Server server() {
        return new Server("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/api");
    }

    @Test
    public void readsAndAttachesTicketFiles() throws Exception {
        VFSAttachments vfs = new VFSAttachments(new Supportiety(), server(), "s1", 7, "ticket7");
        VirtualDataObject root = vfs.getRoot();
        assertEquals(2, root.getChildren().size());
        VirtualDataObject log = root.getChild("logs").getChild("app.txt");
        try (InputStream in = log.getAbstraction(OperationStreamRead.class).readStream()) {
            assertEquals("log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(3, root.getChild("screen.png").getAbstraction(OperationMeta.class).getBlobSize());

        VirtualDataObject report = root.getChild("logs").getAbstraction(OperationCreate.class).createChild("report.txt", false);
        try (OutputStream out = report.getAbstraction(OperationStreamWrite.class).writeStream()) {
            out.write("my report".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("my report", new String(mFiles.get("/logs/report.txt"), StandardCharsets.UTF_8));
        assertEquals(9, report.getAbstraction(OperationMeta.class).getBlobSize());

        vfs.invalidate();
        assertEquals(2, vfs.getRoot().getChild("logs").getChildren().size());
    }

    @Test
    public void failsWithoutAccessOrOnFolders() throws Exception {
        VFSAttachments denied = new VFSAttachments(new Supportiety(), server(), "wrong", 7, "t");
        try {
            denied.getRoot();
            fail("session refused");
        } catch (UncheckedIOException expected) {
        }
        VirtualDataObject logs = new VFSAttachments(new Supportiety(), server(), "s1", 7, "t").getRoot().getChild("logs");
        try {
            logs.getAbstraction(OperationStreamWrite.class);
            fail("folders have no content");
        } catch (FileSystemException expected) {
        }
        // the file went away on the server after the listing
        VirtualDataObject shot = new VFSAttachments(new Supportiety(), server(), "s1", 7, "t").getRoot().getChild("screen.png");
        mFiles.remove("/screen.png");
        try {
            shot.getAbstraction(OperationStreamRead.class).readStream();
            fail("no such file");
        } catch (IOException expected) {
        }
    }
}
