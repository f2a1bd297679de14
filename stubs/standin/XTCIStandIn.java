// Stand-in for the ordering server ("XTCI", the maker's order, price and configuration service) that
// de.brilaro.cewe.xtci talks to: it answers the request documents XTCIImpl posts (root "request", a type
// attribute, the session, the client element, the arguments as child elements) from a small in-memory state
// (sessions, users, declared and uploaded order files), with a plain price list (every asked-for article), the
// ordering details of one country, the partner's keyaccount and logos, the terms and the hotline, and serves
// the files it is given (sitemap, address layouts, logos) under /files/. It runs on the loopback interface.
// Start: java standin.XTCIStandIn [--port N] [--user LOGIN:PASSWORD]...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The ordering server on loopback (see the top of this file).
 */
public class XTCIStandIn implements AutoCloseable {

    private final HttpServer mServer;
    private final Map<String, String> mSessions = Collections.synchronizedMap(new HashMap<>()); // session -> login or ""
    private final Map<String, String> mUsers = Collections.synchronizedMap(new HashMap<>()); // login -> pwd
    private final Map<String, byte[]> mFiles = Collections.synchronizedMap(new HashMap<>());
    private final List<Document> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> mFileHits = Collections.synchronizedMap(new HashMap<>());
    private volatile int mKeyaccount;
    private final Map<String, String> mDeclaredFiles = Collections.synchronizedMap(new HashMap<>()); // upload id -> local path
    private final Map<String, byte[]> mUploaded = Collections.synchronizedMap(new HashMap<>()); // file name -> bytes
    private volatile String mOrderId;

    public XTCIStandIn() throws IOException {
        this(0);
    }

    /**
     * @param port the port on loopback, 0 for any free one
     */
    public XTCIStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/xtci", this::control);
        mServer.createContext("/files/", this::file);
        mServer.start();
    }

    public URL controlUrl() throws IOException {
        return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/xtci");
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/" + name;
    }

    public void addUser(String login, String pwd) {
        mUsers.put(login, pwd);
    }

    public void putFile(String name, byte[] content) {
        mFiles.put(name, content);
    }

    public Map<String, byte[]> uploaded() {
        return mUploaded;
    }

    public int fileHits(String name) {
        return mFileHits.getOrDefault(name, 0);
    }

    public List<Document> requests() {
        return mRequests;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] b = mFiles.get(name);
        mFileHits.merge(name, 1, Integer::sum);
        if (b == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        }
        ex.close();
    }

    private void control(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && query.contains("request=uploadEntity")) {
            upload(ex, query);
            return;
        }
        String answer;
        try (InputStream in = ex.getRequestBody()) {
            Document req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            mRequests.add(req);
            answer = answer(req.getDocumentElement());
        } catch (Exception e) {
            answer = "<error/>";
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
        ex.close();
    }

    private void upload(HttpExchange ex, String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                body.write(b, 0, n);
            }
        }
        String answer;
        if (mDeclaredFiles.remove(q.get("upload_id")) == null) {
            answer = err("uploadctrl", 26, "unknown upload");
        } else {
            mUploaded.put(new File(q.get("filename")).getName(), body.toByteArray());
            answer = ok("uploadctrl", null);
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
        ex.close();
    }

    private static String arg(Element req, String name) {
        for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String in(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + millis));
    }

    private static String ok(String root, String content) {
        return "<" + root + " server_timestamp='" + now() + "'><head><errorcode>0</errorcode><errortext></errortext></head>"
                + (content == null ? "" : "<content>" + content + "</content>") + "</" + root + ">";
    }

    private static String err(String root, int code, String text) {
        return "<" + root + " server_timestamp='" + now() + "'><head><errorcode>" + code + "</errorcode><errortext>" + text
                + "</errortext></head></" + root + ">";
    }

    private String answer(Element req) {
        String type = req.getAttribute("type");
        String session = req.getAttribute("session");
        Element client = null;
        for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("client")) {
                client = (Element) n;
            }
        }
        if (client != null) {
            mKeyaccount = Integer.parseInt(client.getAttribute("keyaccount_id"));
        }
        switch (type) {
            case "createSessionOnBalancedServer":
            case "createSession": {
                if (client == null) {
                    return err("session", 1, "client disabled");
                }
                String s = UUID.randomUUID().toString();
                mSessions.put(s, "");
                return ok("session", "<ocsid>" + s + "</ocsid><valid_until>" + in(3600_000) + "</valid_until>");
            }
            case "destroySession":
                mSessions.remove(session);
                return ok("endsession", null);
            case "login": {
                if (!mSessions.containsKey(session)) {
                    return err("login", 3, "invalid session");
                }
                String login = arg(req, "login");
                String pwd = arg(req, "pwd");
                if (login == null || !mUsers.containsKey(login)) {
                    return err("login", 93, "login not found");
                }
                if (!mUsers.get(login).equals(pwd)) {
                    return err("login", 2, "wrong password");
                }
                mSessions.put(session, login);
                return ok("login", null);
            }
            case "getUser": {
                String login = mSessions.get(session);
                if (login == null || login.isEmpty()) {
                    return err("user", 4, "not logged in");
                }
                return ok("user", "<login>" + login + "</login><contact_email>" + login + "</contact_email>");
            }
            case "getOrderingDetails":
                return ok("orderingdetails",
                        "<groups><group id='1' name='photobook' transfer_model='1' last_change='2024-01-01T00:00:00'/>"
                                + "<group id='3' name='postcard' transfer_model='1' last_change='2024-01-01T00:00:00'/></groups>"
                                + "<order_sources><order_source input_source='1' delivery_type='1'/>"
                                + "<order_source input_source='1' delivery_type='0'/>"
                                + "<order_source input_source='2' delivery_type='2'/></order_sources>"
                                + "<currencies><currency id='EUR'/></currencies>"
                                + "<countries><country id='DE'/></countries><languages><language id='de'/></languages>"
                                + "<doi>0</doi>");
            case "getPricelistArtIds": {
                // every asked-for article: group 1 for ids below 5000, else group 9 (which has no
                // transfer); a base price of id/10*10+99 cents (4711: 4809) for mail order over the internet
                StringBuilder arts = new StringBuilder();
                for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && n.getNodeName().equals("art_id")) {
                        int id = Integer.parseInt(n.getTextContent());
                        arts.append("<article id='").append(id).append("' group='").append(id < 5000 ? 1 : 9)
                                .append("' editor_name='Article ").append(id).append("' page_step='2'><base_prices>")
                                .append("<price input_source='1' delivery_type='1' quantity='1' price='")
                                .append(id / 10 * 10 + 99).append("'/></base_prices></article>");
                    }
                }
                return ok("pricelist", "<articles>" + arts + "</articles><add_ons/>"
                        + "<transfers><transfer id='1' group='1' model='1'><base_prices>"
                        + "<price input_source='1' delivery_type='1' quantity='1' price='499'/></base_prices></transfer></transfers>");
            }
            case "declareOrder": {
                if (mSessions.getOrDefault(session, "").isEmpty()) {
                    return err("orderdeclaration", 4, "not logged in");
                }
                // every part of every position is a file to upload; the bill is 499 per position
                org.w3c.dom.NodeList parts = req.getElementsByTagName("part");
                int positions = req.getElementsByTagName("orderposition").getLength();
                for (int i = 0; i < parts.getLength(); i++) {
                    mDeclaredFiles.put("u" + i, ((Element) parts.item(i)).getAttribute("filename"));
                }
                mOrderId = "ORD-" + (1000 + positions);
                return ok("orderdeclaration", "<order_id>" + mOrderId + "</order_id><bill_sum>" + 499 * positions
                        + "</bill_sum><late_payment>0</late_payment>");
            }
            case "startUpload": {
                StringBuilder u = new StringBuilder();
                synchronized (mDeclaredFiles) {
                    for (Map.Entry<String, String> e : mDeclaredFiles.entrySet()) {
                        u.append("<upload id='").append(e.getKey()).append("'><filename>").append(e.getValue())
                                .append("</filename></upload>");
                    }
                }
                return ok("uploadctrl", u.toString());
            }
            case "finishUpload":
                return mDeclaredFiles.isEmpty() ? ok("uploadctrl", null) : err("uploadctrl", 26, "uploads missing");
            case "finishOrder":
                return ok("orderfinish", "<order_id>" + mOrderId + "</order_id>");
            case "getKeyaccounts": {
                // keyaccount group 1000 lists the client's keyaccount with its three logos
                if (!"1000".equals(arg(req, "company_id"))) {
                    return ok("keyaccounts", "");
                }
                StringBuilder ka = new StringBuilder("<keyaccount id='").append(mKeyaccount)
                        .append("' short_name='Fotoshop' ad_description='Fotos vom Fach'");
                for (String logo : new String[]{"landscape", "square", "menubar"}) {
                    ka.append(' ').append(logo).append("_logo_url='").append(fileUrl(logo + ".png")).append("' ")
                            .append(logo).append("_logo_url_last_changed='2024-01-0").append(logo.length() % 9)
                            .append("T00:00:00'");
                }
                return ok("keyaccounts", ka.append("/>").toString());
            }
            case "getReloadableResources":
                return ok("reloadableresources",
                        "<resource resource_type='sitemap'><resource_url>" + fileUrl("sitemap-" + mKeyaccount + ".xml")
                                + "</resource_url><last_change>2024-02-01T10:00:00</last_change></resource>"
                                + "<resource resource_type='address_layouts'><resource_url>" + fileUrl("address_layouts.zip")
                                + "</resource_url><last_change>2024-03-01T08:00:00</last_change></resource>");
            default:
                return err(type, 999, "unknown request " + type);
        }
    }

    /**
     * The text of a document, for assertions.
     */
    public static String text(Document d) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(d), new javax.xml.transform.stream.StreamResult(out));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static File tempDir() throws IOException {
        File f = File.createTempFile("xtci", "");
        f.delete();
        f.mkdirs();
        return f;
    }

    /**
     * Runs the server until the process ends; prints the address of its controller.
     */
    public static void main(String[] args) throws IOException {
        int port = 0;
        List<String> users = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--user".equals(args[i])) {
                users.add(args[i + 1]);
            }
        }
        XTCIStandIn server = new XTCIStandIn(port);
        for (String u : users) {
            int c = u.indexOf(':');
            server.addUser(u.substring(0, c), u.substring(c + 1));
        }
        System.out.println("XTCI stand-in: " + server.controlUrl());
    }
}
