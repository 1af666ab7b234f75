// Stand-in for the vendor's home-automation cloud server: HTTPS servlets under /cloud/servlet/ with sessions,
// plus a plain HTTP port for the files fetched without a session (menu icons).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
	/* The accounts of the one home this server serves */
	public static final String EMAIL = "owner@home.example";
	public static final String PASSWORD = "carrot";
	public static final String OTHER_EMAIL = "family@home.example";
	public static final String OTHER_PASSWORD = "parsnip";
	public static final String UNKNOWN_EMAIL = "nobody@home.example";
	/* The unit (home) the accounts belong to, as login reports it */
	public static final int UNIT_ID = 1;
	public static final int FLOOR = 12;
	public static final int GROUP_ID = 1;
	public static final int TOWER_ID = 1;
	public static final String UNIT_UNIQUE_ID = "T1-12A";

	public static final String PLEASE_LOGIN = "Please Login First";
	public static final String UNKNOWN_ACTION = "UnKnown Action";
	static final String KEYSTORE = System.getProperty("cloud.keystore", "stubs/server/cloud.p12");
	static final char[] KEYSTORE_PASSWORD = "carrotcloud".toCharArray();

	/** One cloud account. */
	public record Account(String email, String password, int userId) {}

	/** One action of a servlet: returns the reply body, a String (or Json) for text, a byte[] for a file. */
	public interface Action {
		Object run(Call call) throws Exception;
	}

	/** A servlet: its actions by name, and whether it needs a signed-in session. */
	public static final class Servlet {
		final boolean needsSession;
		final Map<String, Action> actions = new ConcurrentHashMap<>();

		Servlet(boolean needsSession) {
			this.needsSession = needsSession;
		}

		public Servlet action(String name, Action action) {
			actions.put(name, action);
			return this;
		}
	}

	/** One request to a servlet. */
	public static final class Call {
		public final String method;
		public final Map<String, String> params;
		public final Account account;	// null before login
		public final CloudServer server;
		final HttpExchange exchange;

		Call(CloudServer server, HttpExchange exchange, Map<String, String> params, Account account) {
			this.server = server;
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			this.params = params;
			this.account = account;
		}

		public String param(String name) {
			return params.get(name);
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		/** Starts a session for the account: the reply carries its cookie. */
		public String startSession(Account account) {
			return server.openSession(exchange, account);
		}
	}

	/** JSON text; put into another JSON value as it is. */
	public record Json(String text) {}

	private final HttpsServer https;
	private final HttpServer http;
	private final ExecutorService executor;
	private final Map<String, Servlet> servlets = new ConcurrentHashMap<>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<>();
	private final Map<String, Supplier<byte[]>> files = new ConcurrentHashMap<>();
	private final Map<String, byte[]> fileBytes = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<CarrotENoticeServlet.Notice> notices = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final HomeUnit home;
	private final VDPServlet doorPhone;
	private volatile int minAppVersion = 0;
	/** The firmware the repository offers: its id (sent at login) and its build number (version.txt). */
	public volatile String firmwareId = "1.0";
	public volatile int firmwareVersion = 1;
	private final List<String> pushRegistrations = new CopyOnWriteArrayList<>();

	public static CloudServer start() {
		try {
			return new CloudServer();
		} catch (Exception e) {
			throw new IllegalStateException("cloud server did not start", e);
		}
	}

	private CloudServer() throws Exception {
		home = new HomeUnit();
		addAccount(new Account(EMAIL, PASSWORD, 1));
		addAccount(new Account(OTHER_EMAIL, OTHER_PASSWORD, 2));
		LoginServlet.install(this);
		DeploymentServlet.install(this);
		CarrotUnitServlet.install(this);
		TimeServlet.install(this);
		CarrotControlServlet.install(this);
		CarrotPanicServlet.install(this);
		CarrotSecurityServlet.install(this);
		CarrotLiftServlet.install(this);
		CarrotCCTVServlet.install(this);
		doorPhone = VDPServlet.install(this);

		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-server");
			t.setDaemon(true);
			return t;
		});
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/cloud/servlet/", this::handleServlet);
		https.setExecutor(executor);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handleFile);
		https.createContext("/ftp/repo/", this::handleRepo);
		http.createContext("/register", this::handleRegister);
		http.setExecutor(executor);
		https.start();
		http.start();
		CarrotENoticeServlet.install(this);	// its notices name URLs on the file port
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** What a user types as the server on the login page. */
	public String address() {
		return "127.0.0.1:" + https.getAddress().getPort();
	}

	/** Base of the URLs fetched without a session. */
	public String fileBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public HomeUnit home() {
		return home;
	}

	/** The door-phone and caretaker calls (VDPServlet). */
	public VDPServlet doorPhone() {
		return doorPhone;
	}

	/** The oldest app versionCode login accepts (older: "outdatedversion"); 0 accepts any. */
	public void setMinAppVersion(int versionCode) {
		minAppVersion = versionCode;
	}

	int minAppVersion() {
		return minAppVersion;
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
		executor.shutdownNow();
	}

	/** Serves the content (made at the first fetch) at fileBase() + path, without session; returns its URL. */
	public String file(String path, Supplier<byte[]> content) {
		files.putIfAbsent(path, content);
		return fileBase() + path;
	}

	/** Takes a servlet away, as on a server that has none of that name: its URLs answer 404. */
	public void removeServlet(String name) {
		servlets.remove(name);
	}

	/** Registers a servlet under /cloud/servlet/<name>; add its actions to the result. */
	public Servlet servlet(String name, boolean needsSession) {
		return servlets.computeIfAbsent(name, n -> new Servlet(needsSession));
	}

	/** The e-notices, newest first; a test may add or remove some. */
	public List<CarrotENoticeServlet.Notice> notices() {
		return notices;
	}

	public void addAccount(Account account) {
		accounts.put(account.email().toLowerCase(), account);
	}

	public Account account(String email) {
		return email == null ? null : accounts.get(email.toLowerCase());
	}

	/** Drops every session: the next request without login gets "Please Login First". */
	public void forgetSessions() {
		sessions.clear();
	}

	/** The requests received, oldest first: "LoginServlet?action=login&email=..." (raw query), "/icons/lighting.png" (file port). */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void clearRequests() {
		requests.clear();
	}

	private String openSession(HttpExchange exchange, Account account) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String id = HexFormat.of().withUpperCase().formatHex(bytes);
		sessions.put(id, account);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return id;
	}

	private Account sessionOf(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1]))
					return sessions.get(pair[1]);
			}
		}
		return null;
	}

	private void handleServlet(HttpExchange exchange) throws IOException {
		try (exchange) {
			exchange.getRequestBody().readAllBytes();
			String name = exchange.getRequestURI().getPath().substring("/cloud/servlet/".length());
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(name + (query == null ? "" : "?" + query));
			Servlet servlet = servlets.get(name);
			if (servlet == null) {
				reply(exchange, 404, "Not Found");
				return;
			}
			Account account = sessionOf(exchange);
			if (servlet.needsSession && account == null) {
				reply(exchange, 200, PLEASE_LOGIN);
				return;
			}
			Map<String, String> params = parseQuery(query);
			Action action = servlet.actions.get(params.getOrDefault("action", ""));
			if (action == null) {
				reply(exchange, 200, UNKNOWN_ACTION);
				return;
			}
			Object body;
			try {
				body = action.run(new Call(this, exchange, params, account));
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, String.valueOf(e));
				return;
			}
			if (body instanceof byte[] bytes) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				send(exchange, 200, bytes);
			} else {
				reply(exchange, 200, body instanceof Json j ? j.text() : String.valueOf(body));
			}
		}
	}

	private void handleFile(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			Supplier<byte[]> content = files.get(path);
			if (content == null) {
				reply(exchange, 404, "Not Found");
				return;
			}
			String type = URLConnection.guessContentTypeFromName(path);
			exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			send(exchange, 200, fileBytes.computeIfAbsent(path, p -> content.get()));
		}
	}

	/** The firmware repository: /ftp/repo/<firmwareId>/version.txt and latest.apk. */
	private void handleRepo(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			if (path.equals("/ftp/repo/" + firmwareId + "/version.txt"))
				reply(exchange, 200, "curVer=" + firmwareVersion);
			else if (path.equals("/ftp/repo/" + firmwareId + "/latest.apk"))
				send(exchange, 200, ("firmware " + firmwareId + " build " + firmwareVersion + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 404, "Not Found");
		}
	}

	/** The push server's device registrations (POST /register on the plain HTTP port). */
	private void handleRegister(HttpExchange exchange) throws IOException {
		try (exchange) {
			pushRegistrations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, 200, "registered");
		}
	}

	/** The bodies of the push registrations received, oldest first. */
	public List<String> pushRegistrations() {
		return new ArrayList<>(pushRegistrations);
	}

	/** A small square PNG in a colour of its own for the name. */
	public static byte[] png(String id) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		g.setColor(color);
		g.fillRoundRect(0, 0, 64, 64, 16, 16);
		g.setColor(color.darker());
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// keep the raw text
			}
			params.put(key, value);
		}
		return params;
	}

	/** A JSON object from key/value pairs; values may be String, Number, Boolean, Json, List or Map. */
	public static Json json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		return new Json(value(map));
	}

	static String value(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Json j)
			return j.text();
		if (v instanceof Number || v instanceof Boolean)
			return v.toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(quote(String.valueOf(e.getKey()))).append(':').append(value(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof List<?> list) {
			for (Object o : list)
				sb.append(sb.length() == 0 ? "[" : ",").append(value(o));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		return quote(v.toString());
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)	// ASCII only, whatever charset the reader assumes
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
