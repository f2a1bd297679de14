// Stand-in for the online assets server ("DLP", the downloadable content: design styles, fonts, design
// categories) that de.brilaro.ds.onlineassets and the DLC manager (de.brilaro.cewe.resources.dlp) talk to,
// reached through the app's DLP server setting. It answers under /api/ from a small catalogue: the photo book design
// category "10" with the styles 125105 "Classic" and 125110 "Summer" (categories?type=designstyle, the category's
// elements categories/10/designElements), designElements/<id> (an element's description as JSON, its tags counting
// its previews per orientation), designElements/<id>.zip (a style: <id>/designstyle.xml, whose templates name the
// layout collection 125201; the layout collection: <id>/<id>.xml with the photo book's cover and double-page layouts
// of image and text areas), designElements/<id>-preview-<orientation>-<n>-1000.png (a plain image in the style's
// colour), fontFamilies/<name> (the family's name) and fontFamilies/<name>.ttf.zip (the machine's DejaVu Sans
// under the asked name). It runs on the loopback interface.
// Start: java standin.OnlineAssetsStandIn [--port N]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class OnlineAssetsStandIn implements AutoCloseable {

    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /** The design category of the photo book's styles. */
    static final String CATEGORY = "10";
    /** The styles: id, name, colour of their previews (RGB). */
    static final String[][] STYLES = {{"125105", "Classic", "4a6fa5"}, {"125110", "Summer", "e0883c"}};
    /** The layout collection the styles' templates name. */
    static final String LAYOUTS = "125201";
    /** Previews per orientation (the tags style_preview_count-&lt;orientation&gt;-N): portrait, landscape, square. */
    static final int[] PREVIEWS = {2, 1, 1};
    static final String[] ORIENTATIONS = {"portrait", "landscape", "square"};

    private static final Pattern PREVIEW = Pattern.compile("(\\w+)-preview-(portrait|landscape|square)-(\\d+)-1000\\.png");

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

    private static String[] style(String id) {
        for (String[] s : STYLES) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    static String styleXml(String id, String name) {
        String orientations = "<orientation type='portrait' layoutCollections='" + LAYOUTS + "'/>"
                + "<orientation type='landscape' layoutCollections='" + LAYOUTS + "'/>"
                + "<orientation type='square' layoutCollections='" + LAYOUTS + "'/>";
        return "<designstyle><header><designElementId>" + id + "</designElementId><gsel>yes</gsel><id>" + id + "</id>"
                + "<language value='de'><name>" + name + "</name><description>Schlicht</description></language>"
                + "<language value='en'><name>" + name + "</name><description>Plain</description></language></header>"
                + "<pages><firstpage template='cover'/><undefinedpage template='page'/></pages>"
                + "<templates><template name='cover' ruleset='base'>" + orientations + "</template>"
                + "<template name='page' ruleset='base'>" + orientations + "</template></templates>"
                + "<rulesets><ruleset name='base'><texts><text type='title' font='DejaVu Sans'/>"
                + "</texts></ruleset></rulesets></designstyle>";
    }

    private static String template(String id, String pageType, String areas) {
        return "<template id='" + id + "'><filter><pagetype>" + pageType + "</pagetype></filter>"
                + "<layout width='100' height='100'>" + areas + "</layout></template>";
    }

    /**
     * The layout collection: a page's layouts (the cover's front, a page of a double page) in units of a hundredth
     * of the page; photos in image areas, captions in text areas (the app writes the book's title above the front
     * cover's photo itself).
     */
    static String layoutsXml() {
        return "<layouts>"
                + template("cover-1", "fullcover", "<imagearea left='10' top='30' right='90' bottom='90'/>")
                + template("cover-0", "fullcover", "<textarea left='10' top='40' right='90' bottom='60'/>")
                + template("page-1", "doublepage", "<imagearea left='8' top='8' right='92' bottom='92'/>")
                + template("page-1-caption", "doublepage", "<imagearea left='8' top='8' right='92' bottom='78'/>"
                        + "<textarea left='8' top='82' right='92' bottom='92'/>")
                + template("page-2", "doublepage", "<imagearea left='8' top='6' right='92' bottom='48'/>"
                        + "<imagearea left='8' top='52' right='92' bottom='94'/>")
                + template("page-2-caption", "doublepage", "<imagearea left='6' top='8' right='48' bottom='78'/>"
                        + "<imagearea left='52' top='8' right='94' bottom='78'/><textarea left='6' top='82' right='94' bottom='92'/>")
                + "</layouts>";
    }

    private static String elementJson(String[] style) {
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < ORIENTATIONS.length; i++) {
            tags.append(i == 0 ? "" : ",").append("\"style_preview_count-").append(ORIENTATIONS[i]).append('-')
                    .append(PREVIEWS[i]).append('"');
        }
        return "{\"id\":\"" + style[0] + "\",\"name\":\"" + style[1] + "\",\"visible\":true,\"score\":"
                + (STYLES.length - indexOf(style)) + ",\"tags\":[" + tags + "]}";
    }

    private static int indexOf(String[] style) {
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i] == style) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A preview: the style's colour, lighter for the further previews, in the orientation's shape.
     */
    static byte[] previewPng(String[] style, String orientation, int n) throws IOException {
        int w = orientation.equals("landscape") ? 120 : orientation.equals("square") ? 100 : 80;
        int h = orientation.equals("portrait") ? 120 : orientation.equals("square") ? 100 : 80;
        Color c = new Color(Integer.parseInt(style[2], 16));
        for (int i = 0; i < n; i++) {
            c = c.brighter();
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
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

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(key + "=")) {
                return kv.substring(key.length() + 1);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/api/".length()), "UTF-8").replaceAll("/$", "");
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("designElements/")) {
            String name = path.substring("designElements/".length());
            Matcher preview = PREVIEW.matcher(name);
            if (preview.matches()) {
                String[] style = style(preview.group(1));
                int o = java.util.Arrays.asList(ORIENTATIONS).indexOf(preview.group(2));
                int n = Integer.parseInt(preview.group(3));
                if (style != null && n < PREVIEWS[o]) {
                    body = previewPng(style, preview.group(2), n);
                    type = "image/png";
                }
            } else if (name.endsWith(".zip")) {
                String id = name.substring(0, name.length() - 4);
                if (id.equals(LAYOUTS)) {
                    body = zip(id + "/" + id + ".xml", layoutsXml().getBytes(StandardCharsets.UTF_8));
                } else if (style(id) != null) {
                    body = zip(id + "/designstyle.xml", styleXml(id, style(id)[1]).getBytes(StandardCharsets.UTF_8));
                }
            } else if (style(name) != null) {
                body = elementJson(style(name)).getBytes(StandardCharsets.UTF_8);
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
            // the photo book's category (design styles); other kinds of design have none
            body = ("designstyle".equals(query(ex, "type")) ? "[{\"id\":\"" + CATEGORY + "\",\"name\":\"Styles\",\"numberOfElements\":"
                    + STYLES.length + ",\"representatives\":[" + STYLES[0][0] + "],\"priceClasses\":[1],\"subCategories\":[]}]" : "[]")
                    .getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals("categories/" + CATEGORY + "/designElements")) {
            StringBuilder list = new StringBuilder("[");
            for (String[] s : STYLES) {
                list.append(list.length() > 1 ? "," : "").append(elementJson(s));
            }
            body = list.append(']').toString().getBytes(StandardCharsets.UTF_8);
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
