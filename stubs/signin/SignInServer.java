/*
 * Stand-in for the sign-in servers, which cannot be had here: an HTTPS server on localhost that
 * serves the OAuth authorization and token endpoints, the OAM login and cookie renewal URLs, the
 * user status, profile and token-to-cookie URLs, and one data URL, for one known user and one
 * known client. It issues new random tokens, codes and cookies and remembers what it issued.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {
	public static final int PORT = 18443;
	public static final String BASE = "https://localhost:" + PORT;
	public static final String USER = "jdoe";
	public static final String PASSWORD = "Secret123";
	public static final String CLIENT_ID = "security-sample-app";
	public static final String CLIENT_SECRET = "sample-app-secret";
	public static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private static SignInServer running;

	public final File keystore;
	public final AtomicInteger requests = new AtomicInteger();
	public volatile String accessLevel = "employee";
	public volatile long passwordLastSet = 1700000000L;

	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> cookies = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	/** Starts the server once for the whole run and returns it. */
	public static synchronized SignInServer start() throws Exception {
		if (running == null) {
			running = new SignInServer();
		}
		return running;
	}

	private SignInServer() throws Exception {
		initJdkTls();
		keystore = File.createTempFile("signin", ".p12");
		keystore.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
				"-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "36500", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD)).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Under Robolectric, Conscrypt ranks first for AlgorithmParameters("EC") and cannot describe
	 * the binary curves that the JDK's TLS lists when its classes load: load them once with
	 * Conscrypt set aside.
	 */
	private static void initJdkTls() throws Exception {
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {
			if (providers[i].getName().equals("Conscrypt")) {
				Security.removeProvider("Conscrypt");
				try {
					SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
					ctx.init(null, null, null);
					ctx.createSSLEngine();
				} finally {
					Security.insertProviderAt(providers[i], i + 1);
				}
			}
		}
	}

	private String newValue() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private void handle(HttpExchange ex) throws IOException {
		requests.incrementAndGet();
		try {
			Map<String, String> params = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), params);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean post = ex.getRequestMethod().equals("POST");
			String path = ex.getRequestURI().getPath();
			switch (path) {
				case "/oauth/token":
					parse(body, params);
					token(ex, params);
					break;
				case "/authorize":
					parse(body, params);
					authorize(ex, params, post);
					break;
				case "/oam/login":
					parse(body, params);
					oamLogin(ex, params, post);
					break;
				case "/oam/refresh":
					if (cookies.contains(String.valueOf(cookie(ex)))) {
						setCookie(ex, "ObSSOCookie=" + issueCookie());
						send(ex, 200, "text/html", "<html><body>renewed</body></html>");
					} else {
						send(ex, 401, "text/html", "<html><body>unknown cookie</body></html>");
					}
					break;
				case "/tokentocookie":
					Matcher m = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
					if (m.find() && accessTokens.contains(m.group(1))) {
						send(ex, 200, "application/json", "{\"status\":\"200\",\"cookieValue\":\"" + issueCookie() + "\"}");
					} else {
						send(ex, 200, "application/json", "{\"status\":\"401\"}");
					}
					break;
				case "/userstatus":
					if (bearerValid(ex)) {
						send(ex, 200, "application/json", "{\"access_token_accesslevel\":\"" + accessLevel
								+ "\",\"access_token_pwdlastset\":" + passwordLastSet + "}");
					} else {
						send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
					}
					break;
				case "/oauth/userinfo":
				case "/oam/userinfo":
					boolean ok = path.startsWith("/oam") ? cookies.contains(String.valueOf(cookie(ex))) : bearerValid(ex);
					if (ok) {
						send(ex, 200, "application/json", "{\"user\":\"" + USER + "\",\"name\":\"Jane Doe\"}");
					} else {
						send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
					}
					break;
				case "/data":
					if (bearerValid(ex) || cookies.contains(String.valueOf(cookie(ex)))) {
						send(ex, 200, "application/json", "{\"items\":[\"alpha\",\"beta\"]}");
					} else {
						send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
					}
					break;
				default:
					send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	private void token(HttpExchange ex, Map<String, String> p) throws IOException {
		// Client credentials are read only from request parameters. HTTP Basic client
		// authentication, which an OAuth 2.0 server must accept for clients with a password, is
		// not read.
		boolean client = CLIENT_ID.equals(p.get("client_id")) && CLIENT_SECRET.equals(p.get("client_secret"));
		String grant = String.valueOf(p.get("grant_type"));
		boolean granted;
		switch (grant) {
			case "password":
				granted = client && USER.equals(p.get("username")) && PASSWORD.equals(p.get("password"));
				break;
			case "client_credentials":
				if (!client) {
					send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
					return;
				}
				granted = true;
				break;
			case "authorization_code":
				// A code is checked only for having been issued and not used. OAuth 2.0 also binds
				// it to the client and redirect_uri it was issued for, and this stub does not.
				granted = client && codes.remove(String.valueOf(p.get("code")));
				break;
			case "refresh_token":
				granted = client && refreshTokens.remove(String.valueOf(p.get("refresh_token")));
				break;
			default:
				granted = false;
		}
		if (!granted) {
			// A wrong client_id or secret in the password, code or refresh grant also ends here as
			// invalid_grant, where OAuth 2.0 reports invalid_client.
			send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		String access = newValue();
		accessTokens.add(access);
		// expires_in is only reported: access tokens, refresh tokens that are not yet used, and
		// cookies stay valid for the whole run.
		String json = "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":3600";
		if (!grant.equals("client_credentials")) {
			String refresh = newValue();
			refreshTokens.add(refresh);
			json += ",\"refresh_token\":\"" + refresh + "\"";
		}
		send(ex, 200, "application/json", json + "}");
	}

	private void authorize(HttpExchange ex, Map<String, String> p, boolean post) throws IOException {
		// redirect_uri is not compared with any registered value. The state parameter is never
		// copied to the redirect, though OAuth 2.0 returns it whenever the request carries one.
		if (!CLIENT_ID.equals(p.get("client_id")) || p.get("redirect_uri") == null) {
			send(ex, 400, "text/html", "<html><body>unknown client</body></html>");
		} else if (post && USER.equals(p.get("username")) && PASSWORD.equals(p.get("password"))) {
			String location;
			if ("token".equals(p.get("response_type"))) {
				String access = newValue();
				accessTokens.add(access);
				location = p.get("redirect_uri") + "#access_token=" + access + "&expires_in=3600&token_type=bearer";
			} else {
				String code = newValue();
				codes.add(code);
				location = p.get("redirect_uri") + "?code=" + code;
			}
			setCookie(ex, "ObSSOCookie=" + issueCookie());
			ex.getResponseHeaders().add("Location", location);
			send(ex, 302, "text/html", "");
		} else {
			send(ex, 200, "text/html", form("/authorize?" + ex.getRequestURI().getRawQuery()));
		}
	}

	private void oamLogin(HttpExchange ex, Map<String, String> p, boolean post) throws IOException {
		String user = ex.getRequestHeaders().getFirst("userid");
		if (user != null) {
			if (USER.equals(user) && PASSWORD.equals(ex.getRequestHeaders().getFirst("password"))) {
				setCookie(ex, "ObSSOCookie=" + issueCookie());
				send(ex, 200, "text/html", "<html><body>signed in</body></html>");
			} else {
				send(ex, 401, "text/html", "<html><body>wrong user name or password</body></html>");
			}
		} else if (post && USER.equals(p.get("username")) && PASSWORD.equals(p.get("password"))) {
			setCookie(ex, "ObSSOCookie=" + issueCookie());
			setCookie(ex, "authorization=loggedIn");
			send(ex, 200, "text/html", "<html><body>signed in</body></html>");
		} else {
			send(ex, 200, "text/html", form("/oam/login"));
		}
	}

	private String issueCookie() {
		String c = newValue();
		cookies.add(c);
		return c;
	}

	private boolean bearerValid(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") && accessTokens.contains(auth.substring(7));
	}

	private static String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String part : header.split(";")) {
					String[] nv = part.trim().split("=", 2);
					if (nv.length == 2 && nv[0].equals("ObSSOCookie")) {
						return nv[1];
					}
				}
			}
		}
		return null;
	}

	private static void setCookie(HttpExchange ex, String cookie) {
		ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
	}

	private static String form(String action) {
		return "<html><head><title>Sign in</title></head><body><form method=\"post\" action=\"" + action + "\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
	}

	private static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] nv = pair.split("=", 2);
			into.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
					nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
