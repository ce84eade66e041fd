// Stand-in server for the store (apps.store.example), news (news.example) and helpline
// (helpdesk.example) hosts. One HTTP server on 127.0.0.1:80, and the same over TLS on
// 127.0.0.1:443, answer all three, chosen by the Host header, from the data files in
// stubs/server/data (or the directory in -Dstub.data):
//   config.properties  signing.key, the key the store client signs its queries with
//   catalog.json       store apps ("apps") and the app ids offered per "mcc/mnc" ("lists")
//   apk/<package>.apk  the package served by act=get_app
//   news.json          news items per locale; an item's optional "mccs" limits where it is shown
//   www/<host>/...     plain files (icons, screenshots, phones.xml, news pages)
//   server.p12         the TLS key and certificate for the three hosts (password "stubpass")
//   trust.p12          that certificate alone, the test JVM's trust store (pom.xml)
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
	private static HttpServer server;
	private static HttpsServer tlsServer;
	private static ExecutorService executor;
	private static Path data;
	private static String signingKey;
	private static JSONObject catalog;
	private static JSONObject news;
	/** Each request served, as scheme://host/path, for tests to see how the code reached the server. */
	public static final Set<String> served = ConcurrentHashMap.newKeySet();

	private StubServers() {
	}

	/** Loads the data files and starts listening; does nothing when already running. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			data = Paths.get(System.getProperty("stub.data", "stubs/server/data")).toAbsolutePath();
			Properties config = new Properties();
			try (InputStream in = Files.newInputStream(data.resolve("config.properties"))) {
				config.load(in);
			}
			signingKey = config.getProperty("signing.key");
			catalog = readJson("catalog.json");
			news = readJson("news.json");
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
			server.createContext("/", StubServers::handle);
			server.setExecutor(executor);
			server.start();
			tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(data)));
			tlsServer.createContext("/", StubServers::handle);
			tlsServer.setExecutor(executor);
			tlsServer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A server-side TLS context with the stand-in hosts' key from server.p12 in the data directory. */
	public static SSLContext tlsContext(Path data) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(data.resolve("server.p12"))) {
			keys.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "stubpass".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		tlsServer.stop(0);
		executor.shutdownNow();
		server = null;
		tlsServer = null;
		executor = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stub servers on 127.0.0.1:80 and :443, data from " + data);
		Thread.currentThread().join();
	}

	private static JSONObject readJson(String name) throws IOException, JSONException {
		return new JSONObject(Files.readString(data.resolve(name)));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
			if (host.indexOf(':') >= 0)
				host = host.substring(0, host.indexOf(':'));
			// The raw target: a path starting with "//" would otherwise be read as an authority.
			String target = ex.getRequestURI().toString();
			int q = target.indexOf('?');
			String query = q < 0 ? "" : target.substring(q + 1);
			String path = URI.create((q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/")).getPath();
			served.add((ex instanceof HttpsExchange ? "https://" : "http://") + host + path);
			if (!ex.getRequestMethod().equals("GET"))
				send(ex, 405, "text/plain", "method not allowed");
			else if (host.equals("apps.store.example") && path.equals("/api/entry.php"))
				store(ex, query);
			else if (host.equals("news.example") && path.equals("/informer/news"))
				news(ex);
			else
				file(ex, host, path);
		} catch (RuntimeException | JSONException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The store API: every query is signed; act=list gives the catalogue, act=get_app an APK. */
	private static void store(HttpExchange ex, String query) throws IOException, JSONException {
		Map<String, String> params = new TreeMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		String sig = params.remove("sig");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet())
			signed.append(p.getKey()).append('=').append(p.getValue());
		signed.append(signingKey);
		if (sig == null || !sig.equalsIgnoreCase(md5Hex(signed.toString().getBytes(StandardCharsets.UTF_8)))) {
			sendJson(ex, 200, new JSONObject().put("error", "bad signature"));
			return;
		}
		String act = params.get("act");
		if ("list".equals(act)) {
			JSONArray ids = catalog.getJSONObject("lists").optJSONArray(params.get("mcc") + "/" + params.get("mnc"));
			JSONArray apps = new JSONArray();
			for (int i = 0; ids != null && i < ids.length(); i++)
				apps.put(app(ids.getString(i)));
			sendJson(ex, 200, new JSONObject().put("response", apps));
		} else if ("get_app".equals(act)) {
			JSONObject app = app(params.get("app_id"));
			if (app == null || !app.getString("hash").equalsIgnoreCase(params.get("hash"))) {
				send(ex, 404, "text/plain", "no such app");
				return;
			}
			byte[] apk = Files.readAllBytes(data.resolve("apk").resolve(app.getString("packagename") + ".apk"));
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else {
			sendJson(ex, 200, new JSONObject().put("error", "unknown action"));
		}
	}

	private static JSONObject app(String id) throws JSONException {
		JSONArray apps = catalog.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++)
			if (apps.getJSONObject(i).getString("id").equals(id))
				return apps.getJSONObject(i);
		return null;
	}

	/** The news feed: items for the locale and mcc given in the User-Agent, en when the locale has none. */
	private static void news(HttpExchange ex) throws IOException, JSONException {
		String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
		String mcc = agentValue(agent, "mcc");
		String locale = agentValue(agent, "locale");
		JSONArray items = news.optJSONArray(locale != null && news.has(locale) ? locale : "en");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = new JSONObject(items.getJSONObject(i).toString());
			JSONArray mccs = (JSONArray) item.remove("mccs");
			if (mccs == null || mccs.toString().contains("\"" + mcc + "\""))
				answer.put(item);
		}
		sendJson(ex, 200, answer);
	}

	/** A value from the client's User-Agent, which reads like: mcc="250"; mnc="01"; locale="en"; */
	private static String agentValue(String agent, String key) {
		Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(agent);
		return m.find() ? m.group(1) : null;
	}

	/** Any other path is a file under www/<host>/. */
	private static void file(HttpExchange ex, String host, String path) throws IOException {
		Path www = data.resolve("www");
		Path root = www.resolve(host).normalize();
		Path file = root.resolve(path.substring(1)).normalize();
		if (!www.equals(root.getParent()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".xml") ? "text/xml; charset=utf-8"
				: name.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file));
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String md5Hex(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString());
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
