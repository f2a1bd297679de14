// Stand-in for the online assets server ("DLP", the downloadable content: design styles, fonts, design
// categories) that de.brilaro.ds.onlineassets and the DLC manager (de.brilaro.cewe.resources.dlp) talk to,
// reached through the app's DLP server setting. It answers under /api/: designElements/<id> (the element's
// description as JSON), designElements/<id>.zip (a design style: <id>/designstyle.xml, a plain style with one
// cover and one page template in the font DejaVu Sans), fontFamilies/<name> (the family's name) and
// fontFamilies/<name>.ttf.zip (the machine's DejaVu Sans under the asked name) and categories (none). It runs on the loopback interface.
// Start: java standin.OnlineAssetsStandIn [--port N]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OnlineAssetsStandIn implements AutoCloseable {

    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    private final HttpServer mServer;

    public OnlineAssetsStandIn() throws IOException {
        this(0);
    }

    /**
     * @param port the port on loopback, 0 for any free one
     */
    public OnlineAssetsStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    /**
     * @return the API address the app's DLP server setting names
     */
    public String apiUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    static String styleXml(String id) {
        return "<designstyle><header><designElementId>" + id + "</designElementId><gsel>yes</gsel><id>" + id + "</id>"
                + "<language value='de'><name>Klassisch</name><description>Schlicht</description></language>"
                + "<language value='en'><name>Classic</name><description>Plain</description></language></header>"
                + "<pages><firstpage template='cover'/><undefinedpage template='page'/></pages>"
                + "<templates><template name='cover' ruleset='base'><orientation type='portrait'/></template>"
                + "<template name='page' ruleset='base'><orientation type='portrait'/><orientation type='landscape'/>"
                + "</template></templates><rulesets><ruleset name='base'><texts><text type='title' font='DejaVu Sans'/>"
                + "</texts></ruleset></rulesets></designstyle>";
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(content);
            z.closeEntry();
        }
        return b.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/api/".length()), "UTF-8").replaceAll("/$", "");
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("designElements/")) {
            String name = path.substring("designElements/".length());
            if (name.endsWith(".zip")) {
                String id = name.substring(0, name.length() - 4);
                body = zip(id + "/designstyle.xml", styleXml(id).getBytes(StandardCharsets.UTF_8));
            } else if (!name.contains("-preview-")) {
                body = ("{\"id\":\"" + name + "\",\"name\":\"Classic\",\"visible\":true,\"score\":1,\"tags\":[]}")
                        .getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
        } else if (path.startsWith("fontFamilies/") && path.endsWith(".ttf.zip")) {
            String family = path.substring("fontFamilies/".length(), path.length() - ".ttf.zip".length());
            File font = new File(FONT_FILE);
            if (font.isFile()) {
                body = zip("fonts/" + family + "-Regular.ttf", Files.readAllBytes(font.toPath()));
            }
        } else if (path.startsWith("fontFamilies/")) {
            body = ("{\"family\":\"" + path.substring("fontFamilies/".length()) + "\"}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals("categories")) {
            body = "[]".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
        ex.close();
    }

    /**
     * Runs the server until the process ends; prints its API address.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 0;
        System.out.println("online assets stand-in: " + new OnlineAssetsStandIn(port).apiUrl());
    }
}
