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
    private volatile String mRefusal; // the refusal of the next order declared, once
    private int mOrdersDeclared; // each declared order gets the next number
    private final List<Store> mStores = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> mCoupons = Collections.synchronizedMap(new HashMap<>()); // code -> value in cents
    private final Map<String, String> mAddresses = Collections.synchronizedMap(new HashMap<>()); // login -> billing address attributes
    private final Map<String, String> mNewsletter = Collections.synchronizedMap(new HashMap<>()); // login -> accept_news_letter
    private static volatile XTCIStandIn sRunning;

    /**
     * A store of the partner: its ids, name, address and position, and whether it has a photo printer on site.
     */
    public static final class Store {
        public final int locId;
        public final String name;
        public final String street;
        public final String zip;
        public final String city;
        public final double latitude;
        public final double longitude;
        public final boolean printer;

        public Store(int locId, String name, String street, String zip, String city, double latitude, double longitude, boolean printer) {
            this.locId = locId;
            this.name = name;
            this.street = street;
            this.zip = zip;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
            this.printer = printer;
        }

        /** distance in km to the position (spherical earth) */
        double distanceTo(double lat, double lon) {
            double dLat = Math.toRadians(lat - latitude);
            double dLon = Math.toRadians(lon - longitude);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
    }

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
        mServer.createContext("/pay/", this::pay);
        mServer.start();
        // the partner's stores and one coupon (5.00 off)
        mStores.add(new Store(101, "Fotoshop Mitte", "Marktstr. 1", "26122", "Oldenburg", 53.1406, 8.2146, true));
        mStores.add(new Store(102, "Fotoshop Nord", "Nadorster Str. 40", "26123", "Oldenburg", 53.1602, 8.2230, false));
        mStores.add(new Store(103, "Fotoshop am Hafen", "Hafenstr. 7", "28195", "Bremen", 53.0793, 8.8017, true));
        mCoupons.put("SPRING5", 500);
        sRunning = this;
    }

    /**
     * The stand-in started last in this process (null when none), e.g. for the places stand-in.
     */
    public static XTCIStandIn running() {
        return sRunning;
    }

    public List<Store> stores() {
        return new ArrayList<>(mStores);
    }

    public void addStore(Store store) {
        mStores.add(store);
    }

    /**
     * A coupon code worth the given cents.
     */
    public void addCoupon(String code, int cents) {
        mCoupons.put(code, cents);
    }

    public URL controlUrl() throws IOException {
        return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/xtci");
    }

    public String fileUrl(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/" + name;
    }

    /**
     * An account set up beforehand, with a billing address on file (a user who registers in the app has the names of
     * the registration as billing address until one is entered).
     */
    public void addUser(String login, String pwd) {
        mUsers.put(login, pwd);
        mAddresses.put(login, "firstname='Anna' lastname='Example' street='Marktstr.' house_no='3' zip='26122' city='Oldenburg' country='DE'");
    }

    /**
     * The price of one piece of an article, in cents (as the price list gives it).
     */
    /** the photo kiosk's print formats (article id, type, price in cents) that stores with a printer offer on site */
    static final Object[][] KIOSK_PRINTS = {{8101, "10x15ip", 29}, {8131, "13x18ip", 49}, {8151, "15x20ip", 99}};

    public static int price(int articleId) {
        return articleId / 10 * 10 + 99;
    }

    /**
     * The article's format in mm as the price list gives it ({@code <size width height/>}), from the first width and
     * height (0.1 mm) of its construction manual in the resource set the stand-in hands out; "" without a manual.
     */
    static String size(int articleId) {
        try (InputStream in = XTCIStandIn.class.getResourceAsStream(ResourceSet.RELEASE + "cw/manuals/" + articleId + ".xml")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("width=['\"](\\d+)['\"] height=['\"](\\d+)")
                    .matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? "<size width='" + Integer.parseInt(m.group(1)) / 10 + "' height='" + Integer.parseInt(m.group(2)) / 10 + "'/>" : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The next order declared is refused with the text (as the service refuses an order it does not take); the
     * orders after it are taken again.
     */
    public void refuseNextOrder(String text) {
        mRefusal = text;
    }

    /** the postage of an order, in cents */
    public static final int TRANSFER_PRICE = 499;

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
        if (b == null) {
            // the first-run resource set, under the name the app expects it
            b = ResourceSet.released(name);
        }
        if (b == null) {
            b = firstRunFile(name);
        }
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

    /**
     * The payment provider's page: it takes no payment and sends the browser on to the failure address.
     */
    private void pay(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay/failure");
        ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/failure") ? 200 : 302, -1);
        ex.close();
    }

    private static String num(Element e, String attr) {
        String v = e.getAttribute(attr);
        return v == null || v.isEmpty() ? "0" : v;
    }

    /**
     * The calculation of an order: each position and add-on answered under the number the request gave it with its
     * price list price of one piece, the sum of the pieces times their quantities, the postage, a known coupon (at
     * most the sum); an unknown coupon is refused.
     */
    private String calculate(Element req) {
        long sum = 0;
        StringBuilder pos = new StringBuilder();
        org.w3c.dom.NodeList positions = req.getElementsByTagName("orderposition");
        for (int i = 0; i < positions.getLength(); i++) {
            Element p = (Element) positions.item(i);
            int art = Integer.parseInt(num(p, "art_id"));
            int qty = Integer.parseInt(num(p, "quantity"));
            long price = price(art);
            sum += price * qty;
            pos.append("<orderposition pos='").append(num(p, "pos")).append("' art_id='").append(art).append("' quantity='").append(qty)
                    .append("' price='").append(price).append("'><parts>");
            org.w3c.dom.NodeList parts = p.getElementsByTagName("part");
            for (int j = 0; j < parts.getLength(); j++) {
                Element part = (Element) parts.item(j);
                if (!part.getAttribute("art_id").isEmpty()) {
                    int partArt = Integer.parseInt(part.getAttribute("art_id"));
                    int partQty = Integer.parseInt(num(part, "quantity"));
                    long partPrice = price(partArt);
                    sum += partPrice * partQty;
                    pos.append("<part art_id='").append(partArt).append("' quantity='").append(partQty).append("' price='")
                            .append(partPrice).append("'/>");
                }
            }
            pos.append("</parts></orderposition>");
        }
        long coupon = 0;
        org.w3c.dom.NodeList campaigns = req.getElementsByTagName("coupon_campaign");
        if (campaigns.getLength() > 0) {
            String code = ((Element) campaigns.item(0)).getAttribute("code");
            Integer value = mCoupons.get(code);
            if (value == null) {
                return err("ordercalculation", 70, "coupon " + code + " not available");
            }
            coupon = Math.min(value, sum);
        }
        long bill = sum + TRANSFER_PRICE - coupon;
        return ok("ordercalculation", "<bill_sum>" + bill + "</bill_sum><transfer id='1' model='1' price='" + TRANSFER_PRICE + "'/>"
                + "<coupon_sum>" + coupon + "</coupon_sum>" + pos + "<shipping_times><shipping_time group='1' express='0' min_time='"
                + in(2 * 86_400_000L) + "' max_time='" + in(4 * 86_400_000L) + "'/></shipping_times>");
    }

    /**
     * The stores within the distance of the position, nearest first (or the one asked for by its number).
     */
    private String locations(Element req) {
        StringBuilder l = new StringBuilder();
        String locationId = arg(req, "location_id");
        String lat = arg(req, "latitude");
        String lon = arg(req, "longitude");
        boolean onlyPrinters = "1".equals(arg(req, "filter_onsite"));
        List<Store> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (Store st : stores()) {
            double d = lat == null || lon == null ? 0 : st.distanceTo(Double.parseDouble(lat), Double.parseDouble(lon));
            boolean match = locationId != null ? Integer.parseInt(locationId) == st.locId
                    : (lat != null && lon != null && d <= Double.parseDouble(arg(req, "distance") == null ? "50" : arg(req, "distance")));
            if (match && (!onlyPrinters || st.printer)) {
                int at = 0;
                while (at < distances.size() && distances.get(at) <= d) {
                    at++;
                }
                found.add(at, st);
                distances.add(at, d);
            }
        }
        for (int i = 0; i < found.size(); i++) {
            Store st = found.get(i);
            l.append("<location><id>store-").append(st.locId).append("</id><loc_id>").append(st.locId).append("</loc_id><name>")
                    .append(st.name).append("</name><street>").append(st.street).append("</street><zip>").append(st.zip)
                    .append("</zip><city>").append(st.city).append("</city><country>DE</country><latitude>").append(st.latitude)
                    .append("</latitude><longitude>").append(st.longitude).append("</longitude><distance>")
                    .append(String.format(Locale.ROOT, "%.2f", distances.get(i))).append("</distance><open>1</open>");
            if (st.printer) {
                // the kiosk's customer and the formats it prints, which the store's price list prices
                l.append("<customer_id>").append(9000 + st.locId).append("</customer_id><onsite_printer>");
                for (Object[] k : KIOSK_PRINTS) {
                    l.append("<condition art_id='").append(k[0]).append("'/>");
                }
                l.append("</onsite_printer>");
            }
            l.append("</location>");
        }
        return ok("locations", l.toString());
    }

    /**
     * The files of a first run nobody put: the partner's sitemap (its shop pages), the address layouts, and the
     * partner's logos (plain solid images).
     */
    static byte[] firstRunFile(String name) throws IOException {
        if (name.startsWith("sitemap-") && name.endsWith(".xml")) {
            return ("<sitemap><cat head_id='cp-main' href='http://shop.fotoshop.example/main'>"
                    + "<cat head_id='pip-customercare' href='http://shop.fotoshop.example/service'/>"
                    + "<cat head_id='cp-gifts' href='http://shop.fotoshop.example/gifts'/></cat>"
                    + "<single><page id='imprint' href='http://shop.fotoshop.example/imprint'/></single></sitemap>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("address_layouts.zip")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
                // the resource set's layouts
                String[] files = {"field-definitions.xml", "address-layouts-INT.xml", "address-layouts-default.xml"};
                for (String f : files) {
                    z.putNextEntry(new java.util.zip.ZipEntry(f));
                    try (InputStream in = XTCIStandIn.class.getResourceAsStream(ResourceSet.RELEASE + "cw/address_layouts/" + f)) {
                        z.write(in.readAllBytes());
                    }
                    z.closeEntry();
                }
            }
            return b.toByteArray();
        }
        if (name.endsWith(".png")) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0x1565C0));
            g.fillRect(0, 0, 120, 40);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", b);
            return b.toByteArray();
        }
        return null;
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

    /** The address's fields as the attributes an answer's {@code <address>} carries. */
    private static String addressAttributes(Element ad) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"firstname", "lastname", "street", "house_no", "zip", "city", "country", "iso_country"}) {
            sb.append(k).append("='").append(ad.getAttribute(k).replace("'", "&apos;")).append("' ");
        }
        return sb.toString().trim();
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
                // a session made on the balanced server in place of a previous one keeps its login
                String previous = arg(req, "previous_session");
                mSessions.put(s, previous == null ? "" : mSessions.getOrDefault(previous, ""));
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
                String address = mAddresses.get(login);
                return ok("user", "<login>" + login + "</login><contact_email>" + login + "</contact_email>"
                        + "<accept_news_letter>" + mNewsletter.getOrDefault(login, "0") + "</accept_news_letter><addresses>"
                        + (address == null ? "" : "<address id='" + (100 + Math.abs(login.hashCode() % 800)) + "' no='1' type='B' status='verified' "
                        + address + "/>") + "</addresses><defaulting_user>0</defaulting_user>");
            }
            case "updateUser": {
                // the user's new login (e-mail), password, newsletter choice or billing address
                String login = mSessions.get(session);
                if (login == null || login.isEmpty()) {
                    return err("userupdate", 4, "not logged in");
                }
                Element u = (Element) req.getElementsByTagName("userupdate_request").item(0);
                String newLogin = arg(u, "login");
                if (newLogin != null && !newLogin.equals(login)) {
                    if (mUsers.containsKey(newLogin)) {
                        return err("userupdate", 68, "login exists");
                    }
                    mUsers.put(newLogin, mUsers.remove(login));
                    if (mAddresses.containsKey(login)) {
                        mAddresses.put(newLogin, mAddresses.remove(login));
                    }
                    mSessions.put(session, newLogin);
                    login = newLogin;
                }
                if (arg(u, "pwd") != null) {
                    mUsers.put(login, arg(u, "pwd"));
                }
                if (arg(u, "accept_news_letter") != null) {
                    mNewsletter.put(login, arg(u, "accept_news_letter"));
                }
                org.w3c.dom.NodeList a = u.getElementsByTagName("address");
                if (a.getLength() > 0) {
                    Element ad = (Element) a.item(0);
                    String sb = addressAttributes(ad);
                    mAddresses.put(login, sb);
                    // the address as stored, under the number the client gave it
                    return ok("userupdate", "<addresses><address id='" + (100 + Math.abs(login.hashCode() % 800)) + "' no='"
                            + num(ad, "no") + "' type='" + ad.getAttribute("type") + "' status='verified' " + sb + "/></addresses>");
                }
                return ok("userupdate", null);
            }
            case "deleteUser": {
                String login = mSessions.get(session);
                if (login == null || login.isEmpty()) {
                    return err("userdelete", 4, "not logged in");
                }
                mUsers.remove(login);
                mAddresses.remove(login);
                mSessions.put(session, "");
                return ok("userdelete", null);
            }
            case "getOrderingDetails":
                return ok("orderingdetails",
                        "<groups><group id='1' name='photobook' transfer_model='1' last_change='2024-01-01T00:00:00'/>"
                                + "<group id='3' name='postcard' transfer_model='1' last_change='2024-01-01T00:00:00'/>"
                                // instant prints at a store's photo kiosk
                                + "<group id='23' name='instant prints' transfer_model='1' last_change='2024-01-01T00:00:00'/></groups>"
                                + "<order_sources><order_source input_source='1' delivery_type='1'/>"
                                + "<order_source input_source='1' delivery_type='0'/>"
                                + "<order_source input_source='2' delivery_type='2'/></order_sources>"
                                + "<currencies><currency id='EUR'/></currencies>"
                                + "<countries><country id='DE'/></countries><languages><language id='de'/></languages>"
                                + "<doi>0</doi>"
                                + "<pay_methods><pay_method id='0' name='payment at store' blockable='0'/>"
                                + "<pay_method id='3' name='invoice' blockable='1'/><pay_method id='14' name='paypal' blockable='0'/></pay_methods>"
                                + "<shipment_methods><shipment_method id='1' name='standard'/></shipment_methods>"
                                // the cloud ("myphotos") with the api key the cloud stand-in takes; Dropbox and the web albums
                                // (Picasa) with the app's key, secret and registered redirect address
                                + "<service_api_resources><service_api_resource service_type='myphotos' url='' api_key='key'/>"
                                + "<service_api_resource service_type='dropbox' url='' api_key='dbx-app' api_secret='dbx-secret' special_uri='https://app.example/dropbox'/>"
                                + "<service_api_resource service_type='picasa' url='' api_key='picasa-app' api_secret='picasa-secret' special_uri='http://localhost'/>"
                                + "</service_api_resources>");
            case "getPricelistArtIds": {
                // every asked-for article: group 9 (which has no transfer) for ids from 5000 to 6999, else
                // group 1; a base price of id/10*10+99 cents (4711: 4809) for mail order and for pick-up in a store,
                // ordered over the internet
                StringBuilder arts = new StringBuilder();
                for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && n.getNodeName().equals("art_id")) {
                        int id = Integer.parseInt(n.getTextContent());
                        arts.append("<article id='").append(id).append("' group='").append(id >= 5000 && id < 7000 ? 9 : 1)
                                .append("' editor_name='Article ").append(id).append("' page_step='2'")
                                // the photo book (1001) has 4 to 8 pages, as its manual
                                .append(id == 1001 ? " min_pages='4' max_pages='8'" : "").append(">").append(size(id)).append("<base_prices>")
                                .append("<price input_source='1' delivery_type='1' quantity='1' price='")
                                .append(price(id)).append("'/><price input_source='1' delivery_type='0' quantity='1' price='")
                                .append(price(id)).append("'/></base_prices></article>");
                    }
                }
                return ok("pricelist", "<articles>" + arts + "</articles><add_ons/>"
                        + "<transfers><transfer id='1' group='1' model='1' name='Shipping'><base_prices>"
                        + "<price input_source='1' delivery_type='1' quantity='1' price='499'/>"
                        + "<price input_source='1' delivery_type='0' quantity='1' price='499'/></base_prices></transfer></transfers>");
            }
            case "declareOrder": {
                if (mSessions.getOrDefault(session, "").isEmpty()) {
                    return err("orderdeclaration", 4, "not logged in");
                }
                String refusal = mRefusal;
                if (refusal != null) {
                    mRefusal = null;
                    return err("orderdeclaration", 99, refusal);
                }
                // every part of every position that names a file (not a page size) is a file to upload
                org.w3c.dom.NodeList parts = req.getElementsByTagName("part");
                for (int i = 0; i < parts.getLength(); i++) {
                    String file = ((Element) parts.item(i)).getAttribute("filename");
                    if (!file.isEmpty()) {
                        mDeclaredFiles.put("u" + i, file);
                    }
                }
                mOrderId = "ORD-" + (1001 + mOrdersDeclared++);
                // a pay method of a provider (PayPal) is paid on the provider's page
                org.w3c.dom.NodeList pm = req.getElementsByTagName("pay_method");
                String payPage = "";
                if (pm.getLength() > 0 && "14".equals(((Element) pm.item(0)).getAttribute("id"))) {
                    String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay/";
                    payPage = "<form_based_payment_url>" + base + mOrderId + "</form_based_payment_url><url_success>" + base
                            + "success</url_success><url_failure>" + base + "failure</url_failure>";
                }
                // the bill is what the calculation of the same positions gives
                String calc = calculate(req);
                int from = calc.indexOf("<bill_sum>");
                String bill = from < 0 ? "0" : calc.substring(from + 10, calc.indexOf("</bill_sum>"));
                return ok("orderdeclaration", "<order_id>" + mOrderId + "</order_id><bill_sum>" + bill
                        + "</bill_sum><late_payment>0</late_payment>" + payPage);
            }
            case "calculateOrder":
            case "calculateOrderStateless": // a cart without a login (the client's data instead of a session)
                return calculate(req);
            case "checkCoupon": {
                String code = arg(req, "coupon_no");
                Integer value = code == null ? null : mCoupons.get(code);
                if (value == null) {
                    return err("couponcheck", 70, "coupon " + code + " not available");
                }
                return ok("couponcheck", "<coupons><coupon campaign_no='7' type='value' price='" + value
                        + "' shareable='1' description='" + code + "'/></coupons>");
            }
            case "getLocations":
                return locations(req);
            case "getPricelistForStore": {
                // the asked-for kiosk formats of the store's printer with their on-site prices
                StringBuilder arts = new StringBuilder();
                for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && n.getNodeName().equals("art_id")) {
                        for (Object[] k : KIOSK_PRINTS) {
                            if (k[0].toString().equals(n.getTextContent().trim())) {
                                arts.append("<article id='").append(k[0]).append("' group='1' type='").append(k[1])
                                        .append("' editor_name='Instant print ").append(k[1]).append("' page_step='1'><base_prices>")
                                        .append("<price input_source='1' delivery_type='0' quantity='1' price='").append(k[2])
                                        .append("'/></base_prices></article>");
                            }
                        }
                    }
                }
                return ok("pricelist", "<articles>" + arts + "</articles><add_ons/>");
            }
            case "insertUser": {
                Element u = (Element) req.getElementsByTagName("userinsert_request").item(0);
                String login = u == null ? null : arg(u, "login");
                String pwd = u == null ? null : arg(u, "pwd");
                if (login == null || pwd == null) {
                    return err("userupdate", 5, "login and password needed");
                }
                if (mUsers.containsKey(login)) {
                    return err("userupdate", 68, "login exists");
                }
                mUsers.put(login, pwd);
                org.w3c.dom.NodeList a = req.getElementsByTagName("address");
                if (a.getLength() > 0) {
                    // the registration's address (its names) is the user's billing address until one is entered
                    mAddresses.put(login, addressAttributes((Element) a.item(0)));
                }
                return ok("userupdate", null);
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
            case "getTerms":
                // the partner's legal texts and its hotline
                return ok("terms", "<terms>Terms and conditions of Fotoshop</terms>"
                        + "<support_information>Hotline: +49 441 1234567 (Mo-Fr 8-18), mail service@fotoshop.example"
                        + "</support_information><legal_notice>&lt;h1&gt;Legal notice&lt;/h1&gt;&lt;p&gt;Fotoshop,"
                        + " Musterstr. 1, 26122 Oldenburg&lt;/p&gt;</legal_notice><terms_and_conditions>&lt;h1&gt;Terms and"
                        + " conditions&lt;/h1&gt;&lt;p&gt;Orders are printed and sent within 3 days.&lt;/p&gt;"
                        + "</terms_and_conditions><privacy_statement>&lt;h1&gt;Privacy policy&lt;/h1&gt;&lt;p&gt;We keep"
                        + " your photos only to print your order.&lt;/p&gt;</privacy_statement><minimum_age>16</minimum_age>");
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
