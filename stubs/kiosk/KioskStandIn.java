// Stand-in for the photo kiosk ("DFM") that the kiosk client (com.brilaro.dox, de.brilaro.cwDfmApi)
// finds by DNS-SD and sends its orders to over HTTPS (the "DoX" protocol). The real kiosk is a device
// in a shop; this one runs on the loopback interface of this machine:
// - it announces "_dox._tcp" over mDNS (jmdns) with the TXT keys the client reads: protocol, local, desc;
// - it answers GET system, GET products, POST account/session, POST photos/<name>, POST orders and
//   DELETE account/session under /dox/<major.minor>/api/, keeps the uploaded photos and the orders
//   (in memory and as files in its folder), checks the session id, the sizes and the order entries,
//   and answers a wrong request with the error JSON {"code":n,"message":"..."} the client parses;
// - its TLS key sits in kiosk-server.p12 beside this file, with a certificate chaining to the
//   intermediate CA that the app ships as the asset dfmIntermediate.crt.
// Start: java kiosk.KioskStandIn [--port N] [--name NAME] [--desc TEXT] [--products ID,ID...]
//        [--account LOGIN:PASSWORD]... [--session-seconds N] [--dir FOLDER] [--keystore FILE]
//        [--photo-millis N] (each photo takes N ms to arrive, as over a slow Wi-Fi)
package kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KioskStandIn {
	/** The DNS-SD service type the client browses for. */
	public static final String SERVICE_TYPE = "_dox._tcp.local.";
	/** The protocol version this kiosk speaks. */
	public static final String PROTOCOL = "2.0";
	/** The api access key the client sends (a placeholder value in this tree). */
	static final String API_ACCESS_KEY = "00000000-0000-0000-0000-000000000000";
	private static final String KEYSTORE_PASSWORD = "kiosk-standin";

	// error codes of the DoX protocol, as the client's DoxError names them
	static final int WRONG_TARGET = 1, WRONG_METHOD = 2, INVALID_DATA = 3, INVALID_CREDENTIALS = 4,
			INVALID_SESSION = 5, BAD_FILE = 6, BAD_ORDER = 7;

	private final String name;
	private final String description;
	private final List<String> products;
	private final Map<String, String> accounts;
	private final long sessionMillis;
	private final File dir;
	private final HttpsServer server;
	private JmDNS mdns;
	private volatile long photoMillis;

	/** doxId -> session */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	private final List<Map<String, Object>> orders = new CopyOnWriteArrayList<Map<String, Object>>();

	private static class Session {
		final long validUntil;
		final Set<String> photos = Collections.synchronizedSet(new HashSet<String>());

		Session(long validUntil) {
			this.validUntil = validUntil;
		}
	}

	/** An answer other than 200: the HTTP status and the protocol's error code. */
	private static class DoxFault extends Exception {
		final int status;
		final int code;

		DoxFault(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		final KioskStandIn kiosk = start(args);
		System.out.println("kiosk stand-in \"" + kiosk.name + "\" at https://127.0.0.1:" + kiosk.getPort() + "/dox/"
				+ PROTOCOL + "/api/, announced as " + kiosk.name + "." + SERVICE_TYPE + "; products " + kiosk.products
				+ "; photos and orders go to " + kiosk.dir);
		Runtime.getRuntime().addShutdownHook(new Thread(kiosk::stop));
		Thread.currentThread().join();
	}

	/** Starts a kiosk with the options of main, announces it and returns it running. */
	public static KioskStandIn start(String... args) throws Exception {
		int port = 0;
		String name = "Kiosk Stand-in";
		String desc = "Photo kiosk stand-in";
		List<String> products = Arrays.asList("prints_10x15", "prints_13x18", "poster_a4");
		Map<String, String> accounts = new HashMap<String, String>();
		long sessionSeconds = 1800;
		long photoMillis = 0;
		File dir = null;
		File keystore = new File("stubs/kiosk/kiosk-server.p12");
		for (int i = 0; i < args.length; i++) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			switch (args[i]) {
			case "--port": port = Integer.parseInt(value); break;
			case "--name": name = value; break;
			case "--desc": desc = value; break;
			case "--products": products = Arrays.asList(value.split(",")); break;
			case "--account":
				int colon = value.indexOf(':');
				accounts.put(value.substring(0, colon), value.substring(colon + 1));
				break;
			case "--session-seconds": sessionSeconds = Long.parseLong(value); break;
			case "--dir": dir = new File(value); break;
			case "--keystore": keystore = new File(value); break;
			case "--photo-millis": photoMillis = Long.parseLong(value); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
			i++;
		}
		if (accounts.isEmpty()) {
			// the client logs in as "dfm" with its built-in password when the user gives none
			accounts.put("dfm", "<password>");
		}
		if (dir == null) {
			dir = Files.createTempDirectory("kiosk-standin").toFile();
		}
		KioskStandIn kiosk = new KioskStandIn(port, name, desc, products, accounts, sessionSeconds * 1000, dir, keystore);
		kiosk.photoMillis = photoMillis;
		kiosk.announce();
		return kiosk;
	}

	private KioskStandIn(int port, String name, String description, List<String> products,
			Map<String, String> accounts, long sessionMillis, File dir, File keystore) throws Exception {
		this.name = name;
		this.description = description;
		this.products = new ArrayList<String>(products);
		this.accounts = accounts;
		this.sessionMillis = sessionMillis;
		this.dir = dir;
		dir.mkdirs();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/dox/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "kiosk-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private void announce() throws IOException {
		mdns = JmDNS.create(InetAddress.getLoopbackAddress(), "kiosk-standin-" + getPort());
		Map<String, String> txt = new LinkedHashMap<String, String>();
		txt.put("protocol", PROTOCOL);
		txt.put("local", "true");
		txt.put("desc", description);
		mdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, getPort(), 0, 0, txt));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The photos received so far: server file name -> the bytes. */
	public Map<String, byte[]> getPhotos() {
		return Collections.unmodifiableMap(photos);
	}

	/** The orders committed so far, each as sent: product id -> list of {file, qty, abk}. */
	public List<Map<String, Object>> getOrders() {
		return Collections.unmodifiableList(orders);
	}

	public void stop() {
		if (mdns != null) {
			mdns.unregisterAllServices();
			try {
				mdns.close();
			} catch (IOException e) {
				// the responder is gone anyway
			}
			mdns = null;
		}
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		try {
			String[] path = ex.getRequestURI().getPath().split("/", 5); // "", dox, version, api, target
			if (path.length < 5 || !"api".equals(path[3])) {
				throw new DoxFault(404, WRONG_TARGET, "Wrong Target");
			}
			checkVersion(path[2]);
			String target = path[4];
			String method = ex.getRequestMethod();
			Object reply;
			if (target.equals("system")) {
				expect(method, "GET");
				Map<String, Object> system = new LinkedHashMap<String, Object>();
				system.put("date", System.currentTimeMillis());
				system.put("protocol", PROTOCOL);
				reply = system;
			} else if (target.equals("products")) {
				expect(method, "GET");
				reply = products;
			} else if (target.equals("account/session") && method.equals("POST")) {
				reply = openSession(Json.parse(readBody(ex)));
			} else if (target.equals("account/session")) {
				expect(method, "DELETE");
				closeSession(ex);
				status = 204;
				ex.sendResponseHeaders(status, -1);
				return;
			} else if (target.startsWith("photos/")) {
				expect(method, "POST");
				reply = storePhoto(ex, target.substring("photos/".length()));
			} else if (target.equals("orders")) {
				expect(method, "POST");
				reply = storeOrder(ex);
			} else {
				throw new DoxFault(404, WRONG_TARGET, "Wrong Target");
			}
			send(ex, 200, Json.write(reply));
		} catch (DoxFault f) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", f.code);
			error.put("message", f.getMessage());
			status = f.status;
			send(ex, status, Json.write(error));
		} catch (IllegalArgumentException e) {
			status = 400;
			send(ex, status, "{\"code\":" + INVALID_DATA + ",\"message\":\"Invalid Data\"}");
		} finally {
			ex.close();
			System.out.println("kiosk " + name + ": " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
		}
	}

	private static void checkVersion(String version) throws DoxFault {
		String[] asked = version.split("\\.");
		String[] own = PROTOCOL.split("\\.");
		// the same major version and no newer minor version than this kiosk's
		if (asked.length != 2 || !asked[0].equals(own[0]) || !asked[1].matches("\\d+")
				|| Integer.parseInt(asked[1]) > Integer.parseInt(own[1])) {
			throw new DoxFault(404, WRONG_TARGET, "Wrong Target");
		}
	}

	private static void expect(String method, String wanted) throws DoxFault {
		if (!method.equals(wanted)) {
			throw new DoxFault(405, WRONG_METHOD, "Wrong Method");
		}
	}

	private Object openSession(Object body) throws DoxFault {
		if (!(body instanceof Map)) {
			throw new DoxFault(400, INVALID_DATA, "Invalid Data");
		}
		Map<?, ?> login = (Map<?, ?>) body;
		Object user = login.get("login");
		Object password = login.get("password");
		Object key = login.get("apiAccessKey");
		if (!(user instanceof String) || !(password instanceof String) || !(key instanceof String)) {
			throw new DoxFault(400, INVALID_DATA, "Invalid Data");
		}
		if (!API_ACCESS_KEY.equals(key) || !password.equals(accounts.get(user))) {
			throw new DoxFault(403, INVALID_CREDENTIALS, "Invalid Credentials");
		}
		String doxId = UUID.randomUUID().toString().replace("-", "");
		long validUntil = System.currentTimeMillis() + sessionMillis;
		sessions.put(doxId, new Session(validUntil));

		Map<String, Object> client = new LinkedHashMap<String, Object>();
		client.put("apiKey", key);
		client.put("description", description);
		Map<String, Object> session = new LinkedHashMap<String, Object>();
		session.put("doxId", doxId);
		session.put("validUntil", validUntil);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("client", client);
		reply.put("session", session);
		return reply;
	}

	private Session session(HttpExchange ex) throws DoxFault {
		String doxId = ex.getRequestHeaders().getFirst("doxId");
		Session session = doxId == null ? null : sessions.get(doxId);
		if (session == null || System.currentTimeMillis() >= session.validUntil) {
			if (doxId != null) {
				sessions.remove(doxId);
			}
			throw new DoxFault(403, INVALID_SESSION, "Invalid Session");
		}
		return session;
	}

	private void closeSession(HttpExchange ex) throws DoxFault {
		session(ex);
		sessions.remove(ex.getRequestHeaders().getFirst("doxId"));
	}

	private Object storePhoto(HttpExchange ex, String fileName) throws DoxFault, IOException {
		Session session = session(ex);
		if (fileName.isEmpty() || fileName.contains("/") || fileName.startsWith(".")) {
			throw new DoxFault(404, WRONG_TARGET, "Wrong Target");
		}
		byte[] photo = readBody(ex);
		try {
			Thread.sleep(photoMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String length = ex.getRequestHeaders().getFirst("Content-Length");
		boolean jpeg = photo.length > 3 && (photo[0] & 0xFF) == 0xFF && (photo[1] & 0xFF) == 0xD8;
		if (!"image/jpeg".equals(ex.getRequestHeaders().getFirst("Content-Type")) || !jpeg || length == null
				|| Long.parseLong(length) != photo.length) {
			throw new DoxFault(400, BAD_FILE, "Bad File");
		}
		Files.write(new File(dir, fileName).toPath(), photo);
		photos.put(fileName, photo);
		session.photos.add(fileName);

		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("fileName", fileName);
		reply.put("fileSize", photo.length);
		return reply;
	}

	private Object storeOrder(HttpExchange ex) throws DoxFault, IOException {
		Session session = session(ex);
		Object body = Json.parse(readBody(ex));
		if (!(body instanceof Map) || ((Map<?, ?>) body).isEmpty()) {
			throw new DoxFault(400, BAD_ORDER, "Bad Order");
		}
		Map<String, Object> order = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
			String product = (String) entry.getKey();
			if (!products.contains(product) && !product.equals("unspec") || !(entry.getValue() instanceof List)) {
				throw new DoxFault(400, BAD_ORDER, "Bad Order");
			}
			for (Object item : (List<?>) entry.getValue()) {
				Map<?, ?> line = item instanceof Map ? (Map<?, ?>) item : Collections.emptyMap();
				Object qty = line.get("qty");
				if (!session.photos.contains(line.get("file")) || !(qty instanceof Long) || (Long) qty < 1
						|| !(line.get("abk") instanceof Boolean)) {
					throw new DoxFault(400, BAD_ORDER, "Bad Order");
				}
			}
			order.put(product, entry.getValue());
		}
		orders.add(order);
		Files.write(new File(dir, "order-" + orders.size() + ".json").toPath(),
				Json.write(order).getBytes(StandardCharsets.UTF_8));
		return order;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			body.write(chunk, 0, n);
		}
		return body.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Just enough JSON for the DoX bodies: objects, arrays, strings, whole numbers, booleans, null. */
	static final class Json {
		private final String text;
		private int pos;

		private Json(String text) {
			this.text = text;
		}

		static Object parse(byte[] body) {
			Json json = new Json(new String(body, StandardCharsets.UTF_8));
			Object value = json.value();
			json.skipSpace();
			if (json.pos != json.text.length()) {
				throw new IllegalArgumentException("trailing characters");
			}
			return value;
		}

		private Object value() {
			skipSpace();
			if (pos >= text.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				pos++;
				if (!consume('}')) {
					do {
						skipSpace();
						String key = string();
						if (!consume(':')) {
							throw new IllegalArgumentException("':' expected");
						}
						map.put(key, value());
					} while (consume(','));
					if (!consume('}')) {
						throw new IllegalArgumentException("'}' expected");
					}
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				pos++;
				if (!consume(']')) {
					do {
						list.add(value());
					} while (consume(','));
					if (!consume(']')) {
						throw new IllegalArgumentException("']' expected");
					}
				}
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = pos;
			if (c == '-') {
				pos++;
			}
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			return Long.valueOf(text.substring(start, pos)); // NumberFormatException is an IllegalArgumentException
		}

		private String string() {
			if (!consume('"')) {
				throw new IllegalArgumentException("string expected");
			}
			StringBuilder s = new StringBuilder();
			while (pos < text.length() && text.charAt(pos) != '"') {
				char c = text.charAt(pos++);
				if (c == '\\') {
					char e = text.charAt(pos++);
					switch (e) {
					case 'n': s.append('\n'); break;
					case 't': s.append('\t'); break;
					case 'r': s.append('\r'); break;
					case 'b': s.append('\b'); break;
					case 'f': s.append('\f'); break;
					case 'u': s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					default: s.append(e);
					}
				} else {
					s.append(c);
				}
			}
			if (!consume('"')) {
				throw new IllegalArgumentException("unterminated string");
			}
			return s.toString();
		}

		private boolean consume(char c) {
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(value, out);
			return out.toString();
		}

		private static void write(Object value, StringBuilder out) {
			if (value instanceof Map) {
				out.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					out.append(sep);
					write(String.valueOf(e.getKey()), out);
					out.append(':');
					write(e.getValue(), out);
					sep = ",";
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				String sep = "";
				for (Object o : (List<?>) value) {
					out.append(sep);
					write(o, out);
					sep = ",";
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else {
				out.append(value); // numbers, booleans, null
			}
		}
	}
}
