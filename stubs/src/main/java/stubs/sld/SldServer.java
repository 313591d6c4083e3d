package stubs.sld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.sld.SldStore.Entity;

/**
 * Stands in for the System Landscape Directory (SLD) server that the SLD client library, the installer
 * tool and the web part talk to: an OData v2 service under {@code /sld/sld0100.svc/} on localhost, over
 * HTTPS and HTTP, reporting itself on-premise or on-demand. It logs users on (admin from the options,
 * service users it creates), keeps sessions (cookie JSESSIONID), stores what calls create in
 * {@link SldStore} and answers from that and from the data file. Answers are JSON ({"d":...}), or Atom
 * XML ({@link AtomXml}) to a request that does not accept JSON; the installer's service operations are in
 * {@link InstallerOps}; the SAML2 identity provider is {@link Idp}.
 * <p>
 * Start: {@code SldServer [--http-port N] [--https-port N] [--mode op|od] [--admin-user NAME]
 * --admin-password PW [--data FILE] [--work DIR]} (port 0 = any free port). On first start it makes a
 * certificate for localhost in the work directory and writes {@code truststore.p12} and
 * {@code truststore.pass} there for clients.
 */
public final class SldServer {

	/** Entity sets the service knows; the data file may add more. */
	static final List<String> SETS = Arrays.asList("SystemInformation", "SldDetails", "ServiceUserBindings", "Users",
			"DatabaseInstances", "CommonDatabases", "CompanyDatabases", "Tenants", "ServiceUnits",
			"LicenseServers", "Mailers", "AnalyticsServices", "PresentationServers", "XAppServices", "RSPServices",
			"B1WebServers", "B1ServiceLayers", "BackupServices", "MobileServices", "UAPServices", "CommonDBServices",
			"WorkflowServers", "CentralLogFolders");
	static final String APP_ID = "SBO-SLD-APP-ID";
	/** The user name the on-demand service token belongs to (the client library assumes it). */
	static final String OD_SERVICE_USER = "serviceUser";
	private static final Pattern SVC = Pattern.compile("^/sld/sld(?:0100)?\\.svc/([^?]*)$");
	private static final Pattern SEGMENT = Pattern.compile("^(\\w+)(?:\\('?([^')]*)'?\\))?$");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Start options (see the class comment). */
	public static final class Options {
		public int httpPort = 18080;
		public int httpsPort = 18443;
		public boolean onDemand;
		public String adminUser = "B1SiteUser";
		public String adminPassword;
		public Path dataFile;
		public Path workDir = Paths.get("target", "sld-work");

		public static Options parse(String[] args) {
			Options o = new Options();
			for (int i = 0; i + 1 < args.length; i += 2) {
				String v = args[i + 1];
				switch (args[i]) {
				case "--http-port": o.httpPort = Integer.parseInt(v); break;
				case "--https-port": o.httpsPort = Integer.parseInt(v); break;
				case "--mode": o.onDemand = v.equalsIgnoreCase("od"); break;
				case "--admin-user": o.adminUser = v; break;
				case "--admin-password": o.adminPassword = v; break;
				case "--data": o.dataFile = Paths.get(v); break;
				case "--work": o.workDir = Paths.get(v); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
				}
			}
			if (o.adminPassword == null)
				throw new IllegalArgumentException("--admin-password is required");
			return o;
		}
	}

	/** A logon session: admin (named or system user) or service user. */
	static final class Session {
		final String id = randomHex(16).toUpperCase();
		final boolean admin;
		final String appId;
		String impersonateType;
		String impersonate;

		Session(boolean admin, String appId) {
			this.admin = admin;
			this.appId = appId;
		}
	}

	/** One request as the handlers see it. */
	static final class Req {
		HttpExchange x;
		boolean https;
		String method;
		List<String> path = new ArrayList<>();
		Map<String, String> query = new LinkedHashMap<>();
		JsonObject body;
		Session session;
		int status = 200;
		String setCookie;

		boolean acceptsJson() {
			String a = x.getRequestHeaders().getFirst("Accept");
			return a == null || a.contains("json");
		}
	}

	/** An OData error answer. */
	static final class ODataError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		/** The SLD's error code in the body; the status unless given. */
		final int code;

		ODataError(int status, String message) {
			this(status, status, message);
		}

		ODataError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	final Options opt;
	private final SldStore store = new SldStore(SETS);
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	private SldServer(Options opt) {
		this.opt = opt;
	}

	public static SldServer start(Options opt) throws Exception {
		SldServer s = new SldServer(opt);
		s.init();
		return s;
	}

	private void init() throws Exception {
		String[][] info = { { "Product", opt.onDemand ? "SLD OnDemand" : "SLD OnPremise" },
				{ "Version", opt.onDemand ? "2.0" : "1.0" }, { "encrypt_algorithm", "3DES" } };
		for (String[] i : info) {
			JsonObject o = new JsonObject();
			o.addProperty("Name", i[0]);
			o.addProperty("Value", i[1]);
			store.create("SystemInformation", o);
		}
		if (opt.dataFile != null)
			store.load(opt.dataFile);
		SSLContext tls = tls();
		InstallerOps.init(this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sld-stand-in");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, opt.httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(lo, opt.httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		Idp idp = new Idp(this);
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/sld/", this::handle);
			s.createContext("/sld/saml2/idp/", idp::handle);
			s.setExecutor(pool);
			s.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	/** scheme://localhost:port, the form the client library's specs take. */
	public String hostUrl(boolean tls) {
		return (tls ? "https" : "http") + "://localhost:" + (tls ? httpsPort() : httpPort());
	}

	public String serviceUrl(boolean tls) {
		return hostUrl(tls) + "/sld/sld0100.svc/";
	}

	public Path trustStore() {
		return opt.workDir.resolve("truststore.p12").toAbsolutePath();
	}

	public String trustStorePassword() throws IOException {
		return new String(Files.readAllBytes(opt.workDir.resolve("truststore.pass")), StandardCharsets.UTF_8).trim();
	}

	public SldStore store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		SldServer s = start(Options.parse(args));
		System.out.println("SLD stand-in (" + (s.opt.onDemand ? "on-demand" : "on-premise") + ") at "
				+ s.serviceUrl(true) + " and " + s.serviceUrl(false));
		System.out.println("Clients: -Dcom.sap.b1.ssl.trustStore=" + s.trustStore()
				+ " -Dcom.sap.b1.ssl.trustStorePassword=$(cat " + s.trustStore().resolveSibling("truststore.pass") + ")");
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange x) throws IOException {
		Req r = new Req();
		r.x = x;
		r.https = x instanceof com.sun.net.httpserver.HttpsExchange;
		JsonElement d;
		try {
			parse(r);
			synchronized (store) {
				d = route(r);
			}
		} catch (ODataError e) {
			r.status = e.status;
			d = error(e.code, e.getMessage());
		} catch (SldStore.NotFound e) {
			r.status = 404;
			d = error(404, e.getMessage());
		} catch (RuntimeException e) {
			r.status = 500;
			d = error(500, String.valueOf(e));
		}
		reply(r, d);
	}

	private void parse(Req r) throws IOException {
		Matcher m = SVC.matcher(r.x.getRequestURI().getRawPath());
		if (!m.matches())
			throw new ODataError(404, "No service at " + r.x.getRequestURI().getRawPath());
		for (String s : m.group(1).split("/"))
			if (!s.isEmpty())
				r.path.add(URLDecoder.decode(s, "UTF-8"));
		String q = r.x.getRequestURI().getRawQuery();
		if (q != null)
			for (String p : q.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					r.query.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		String tunnel = r.x.getRequestHeaders().getFirst("X-HTTP-METHOD");
		r.method = tunnel != null && r.x.getRequestMethod().equals("POST") ? tunnel.toUpperCase() : r.x.getRequestMethod();
		String text = new String(readAll(r.x.getRequestBody()), StandardCharsets.UTF_8).trim();
		try {
			r.body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new ODataError(400, "Invalid JSON request body");
		}
		r.session = sessions.get(cookie(r.x, "JSESSIONID") == null ? "" : cookie(r.x, "JSESSIONID"));
	}

	private JsonElement route(Req r) {
		if (r.path.isEmpty())
			throw new ODataError(404, "No resource given");
		JsonElement installer = InstallerOps.route(this, r);
		if (installer != InstallerOps.NOT_MINE)
			return installer;
		String op = r.path.get(0);
		if (op.startsWith("SystemInformation("))
			return entities(r);
		switch (op) {
		case "LogonByNamedUser":
		case "LogonBySystemUser":
		case "LogonByServiceUser":
		case "LogonByServiceToken":
			return logon(r, op);
		case "SystemInformation":
			return entities(r);
		default:
			break;
		}
		checkSession(r);
		if (op.startsWith("ServiceUserBindings")) {
			if (op.equals("ServiceUserBindings") && r.path.size() == 1 && !opt.onDemand)
				return serviceUserBindings(r);
			throw new SldStore.NotFound(String.join("/", r.path));
		}
		if (op.equals("CreateServiceUserAndLoginToken") && opt.onDemand)
			return createServiceToken(r);
		if (op.startsWith("Users(") && r.path.size() == 2 && r.path.get(1).equals("CanAccessCompany"))
			return canAccessCompany(r);
		ProviderSetsXml.check(r);
		return entities(r);
	}

	private void checkSession(Req r) {
		if (r.session == null)
			throw new ODataError(401, "Not logged on or the session has expired");
		if (r.session.appId != null && r.x.getRequestHeaders().getFirst(APP_ID) == null)
			throw new ODataError(403, "The application ID (" + APP_ID + ") is missing");
	}

	// ---------------------------------------------------------------- service operations

	private JsonElement logon(Req r, String op) {
		if (!r.method.equals("POST"))
			throw new ODataError(405, op + " takes POST");
		boolean admin = op.equals("LogonByNamedUser") || op.equals("LogonBySystemUser");
		if (op.equals(opt.onDemand ? "LogonByServiceUser" : "LogonByServiceToken"))
			throw new SldStore.NotFound(op);
		String account = str(r.body, "Account");
		String secret = str(r.body, admin ? "Password" : "Token");
		String user = null;
		if (admin) {
			if (opt.adminUser.equals(account) && opt.adminPassword.equals(secret))
				user = account;
		} else {
			for (Entity b : store.list("ServiceUserBindings"))
				if (secret != null && secret.equals(b.str("Token")) && (opt.onDemand || b.str("Username").equals(account)))
					user = b.str("Username");
		}
		if (r.session != null)
			sessions.remove(r.session.id);
		Session s = new Session(admin, r.x.getRequestHeaders().getFirst(APP_ID));
		s.impersonateType = r.x.getRequestHeaders().getFirst("ImpersonateUserType");
		s.impersonate = r.x.getRequestHeaders().getFirst("Impersonate");
		if (user != null)
			sessions.put(s.id, s);
		r.setCookie = "JSESSIONID=" + s.id + "; Path=/sld; HttpOnly" + (r.https ? "; Secure" : "");
		JsonObject d = new JsonObject();
		d.addProperty(op, user != null);
		return d;
	}

	/** On-premise: the service user binding, its token encrypted with this admin session's id. */
	private JsonElement serviceUserBindings(Req r) {
		if (!r.session.admin)
			throw new ODataError(403, "Only an administrator may read the service user bindings");
		if (store.list("ServiceUserBindings").isEmpty()) {
			JsonObject o = new JsonObject();
			o.addProperty("Username", "service");
			o.addProperty("Token", randomHex(20));
			store.create("ServiceUserBindings", o);
		}
		JsonArray results = new JsonArray();
		for (Entity b : store.list("ServiceUserBindings")) {
			JsonObject o = new JsonObject();
			o.add("ID", b.props.get("ID"));
			o.addProperty("Username", b.str("Username"));
			o.addProperty("Token", encryptToken(b.str("Token"), r.session.id));
			results.add(o);
		}
		return results(results);
	}

	/** On-demand: a new login token of the service user. */
	private JsonElement createServiceToken(Req r) {
		if (!r.session.admin)
			throw new ODataError(403, "Only an administrator may create service tokens");
		JsonObject o = new JsonObject();
		o.addProperty("Username", OD_SERVICE_USER);
		o.addProperty("Token", randomHex(20));
		store.create("ServiceUserBindings", o);
		JsonObject d = new JsonObject();
		d.addProperty("CreateServiceUserAndLoginToken", o.get("Token").getAsString());
		return d;
	}

	/**
	 * Users(id)/CanAccessCompany?DBInstance='..'&CompanyDB='..'&SBOUser='..': true iff the user's
	 * "Companies" (data file) list that triple.
	 */
	private JsonElement canAccessCompany(Req r) {
		Entity user = entity(r.path.get(0));
		String[] want = { unquote(r.query.get("DBInstance")), unquote(r.query.get("CompanyDB")), unquote(r.query.get("SBOUser")) };
		boolean ok = false;
		JsonElement companies = user.props.get("Companies");
		if (companies != null && companies.isJsonArray())
			for (JsonElement c : companies.getAsJsonArray()) {
				JsonObject o = c.getAsJsonObject();
				ok |= Arrays.equals(want, new String[] { str(o, "DBInstance"), str(o, "CompanyDB"), str(o, "SBOUser") });
			}
		JsonObject d = new JsonObject();
		d.addProperty("CanAccessCompany", String.valueOf(ok));
		return d;
	}

	// ---------------------------------------------------------------- entity sets

	private JsonElement entities(Req r) {
		String first = r.path.get(0);
		Matcher m = SEGMENT.matcher(first);
		if (!m.matches() || !store.hasSet(m.group(1)))
			throw new SldStore.NotFound(first);
		String set = m.group(1);
		Set<String> expand = new HashSet<>();
		if (r.query.containsKey("$expand"))
			expand.addAll(Arrays.asList(r.query.get("$expand").split(",")));
		if (m.group(2) == null) {
			if (r.path.size() > 1)
				throw new SldStore.NotFound(r.path.get(1));
			if (r.method.equals("GET"))
				return list(store.list(set), r, expand);
			if (r.method.equals("POST")) {
				r.status = 201;
				return render(store.create(set, r.body), expand);
			}
			throw new ODataError(405, r.method + " is not allowed on an entity set");
		}
		Entity e = entity(first);
		if (r.path.size() > 1) {
			if (!r.method.equals("GET"))
				throw new ODataError(405, r.method + " is not allowed here");
			String nav = r.path.get(1);
			Object l = e.links.get(nav);
			if (l instanceof List)
				return list(store.navigate(e, nav), r, expand);
			if (l instanceof Entity)
				return render((Entity) l, expand);
			if (!e.props.has(nav))
				throw new SldStore.NotFound(nav);
			JsonObject d = new JsonObject();
			d.add(nav, e.props.get(nav));
			return d;
		}
		switch (r.method) {
		case "GET":
			return render(e, expand);
		case "MERGE":
			store.merge(e, r.body);
			break;
		case "DELETE":
			store.delete(e);
			break;
		default:
			throw new ODataError(405, r.method + " is not allowed on an entity");
		}
		r.status = 204;
		return null;
	}

	private Entity entity(String segment) {
		Matcher m = SEGMENT.matcher(segment);
		Entity e = m.matches() ? store.get(m.group(1), m.group(2)) : null;
		if (e == null)
			throw new SldStore.NotFound(segment);
		return e;
	}

	private JsonElement list(Collection<Entity> in, Req r, Set<String> expand) {
		String filter = r.query.get("$filter");
		JsonArray a = new JsonArray();
		for (Entity e : filter == null ? in : store.filter(in, filter))
			a.add(render(e, expand));
		return results(a);
	}

	/** An entity in OData verbose JSON; links appear only when expanded. */
	private JsonObject render(Entity e, Set<String> expand) {
		JsonObject o = InstallerOps.json(e);
		for (String nav : expand) {
			Object l = e.links.get(nav);
			if (l instanceof Entity) {
				o.add(nav, render((Entity) l, new HashSet<String>()));
			} else if (l instanceof List) {
				JsonArray a = new JsonArray();
				for (Entity n : store.navigate(e, nav))
					a.add(render(n, new HashSet<String>()));
				o.add(nav, results(a).get("results"));
			}
		}
		return o;
	}

	// ---------------------------------------------------------------- rendering

	private static JsonObject results(JsonArray a) {
		JsonObject o = new JsonObject();
		o.add("results", a);
		return o;
	}

	private static JsonObject error(int status, String message) {
		JsonObject msg = new JsonObject();
		msg.addProperty("lang", "en");
		msg.addProperty("value", message);
		JsonObject err = new JsonObject();
		err.addProperty("code", String.valueOf(status));
		err.add("message", msg);
		JsonObject o = new JsonObject();
		o.add("error", err);
		return o;
	}

	/** Sends d wrapped as {"d":d} (errors as they are); a null d with a 204 sends no body. */
	private void reply(Req r, JsonElement d) throws IOException {
		HttpExchange x = r.x;
		if (r.setCookie != null)
			x.getResponseHeaders().add("Set-Cookie", r.setCookie);
		x.getResponseHeaders().set("DataServiceVersion", "2.0");
		if (!r.acceptsJson()) {
			AtomXml.reply(this, r, d);
			return;
		}
		if (d == null) {
			x.sendResponseHeaders(r.status, -1);
			x.close();
			return;
		}
		JsonObject out = r.status >= 400 ? d.getAsJsonObject() : new JsonObject();
		if (r.status < 400)
			out.add("d", d);
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		x.sendResponseHeaders(r.status, body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e instanceof JsonNull || !(e instanceof JsonPrimitive) ? null : e.getAsString();
	}

	private static String unquote(String v) {
		return v != null && v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1) : v;
	}

	static String cookie(HttpExchange x, String name) {
		List<String> all = x.getRequestHeaders().get("Cookie");
		if (all != null)
			for (String h : all)
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name))
						return kv[1];
				}
		return null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---------------------------------------------------------------- service token encryption

	/**
	 * Encrypts a service token as the client decrypts it: DESede/CBC/PKCS5Padding, zero IV, key derived
	 * from the session id (SLD key derivation, then the 192-bit key stretch), Base64.
	 */
	static String encryptToken(String token, String sessionId) {
		try {
			byte[] key = stretchKey(sessionKey(sessionId.getBytes(StandardCharsets.UTF_8)), 192);
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
			return Base64.getEncoder().encodeToString(c.doFinal(token.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sessionKey(byte[] seed) throws Exception {
		byte[] h = MessageDigest.getInstance("MD5").digest(seed);
		byte[] a = pad(h, 0x5C), b = pad(h, 0x36);
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		a = sha.digest(a);
		b = sha.digest(b);
		byte[] key = new byte[a.length * 2];
		for (int i = 0; i < a.length; i++) {
			key[2 * i] = a[i];
			key[2 * i + 1] = b[i];
		}
		return key;
	}

	private static byte[] stretchKey(byte[] seed, int bits) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] h = md5.digest(seed);
		ByteBuffer buf = ByteBuffer.allocate(32);
		buf.put(md5.digest(pad(h, 0x36)));
		buf.put(md5.digest(pad(h, 0x5C)));
		return Arrays.copyOf(buf.array(), (bits + 7) / 8);
	}

	private static byte[] pad(byte[] h, int fill) {
		byte[] p = new byte[64];
		for (int i = 0; i < 64; i++)
			p[i] = (byte) (fill ^ (i < h.length ? h[i] : 0));
		return p;
	}

	// ---------------------------------------------------------------- certificate

	/** The server's key for localhost, made on first start, and the clients' trust store beside it. */
	private SSLContext tls() throws Exception {
		Path dir = opt.workDir.toAbsolutePath();
		Files.createDirectories(dir);
		Path ks = dir.resolve("server.p12"), ksPass = dir.resolve("server.pass");
		Path ts = dir.resolve("truststore.p12"), tsPass = dir.resolve("truststore.pass");
		if (!Files.exists(ks) || !Files.exists(ksPass) || !Files.exists(ts) || !Files.exists(tsPass)) {
			String kp = randomHex(16), tp = randomHex(16);
			Files.deleteIfExists(ks);
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "sld", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", ks.toString(), "-storepass", kp, "-keypass", kp).redirectErrorStream(true)
							.redirectOutput(new File(dir.toFile(), "keytool.log")).start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed, see " + dir.resolve("keytool.log"));
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("sld", load(ks, kp).getCertificate("sld"));
			try (OutputStream out = Files.newOutputStream(ts)) {
				trust.store(out, tp.toCharArray());
			}
			Files.write(ksPass, kp.getBytes(StandardCharsets.UTF_8));
			Files.write(tsPass, tp.getBytes(StandardCharsets.UTF_8));
		}
		String kp = new String(Files.readAllBytes(ksPass), StandardCharsets.UTF_8).trim();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(ks, kp), kp.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static KeyStore load(Path file, String pass) throws Exception {
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			k.load(in, pass.toCharArray());
		}
		return k;
	}
}
