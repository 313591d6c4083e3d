package stubs.sld;

import static com.sap.security.saml2.lib.common.SAML2Codec.NS_ASSERTION;
import static com.sap.security.saml2.lib.common.SAML2Codec.NS_PROTOCOL;
import static com.sap.security.saml2.lib.common.SAML2Codec.escape;

import com.google.gson.JsonElement;
import com.sap.security.saml2.lib.common.SAML2Codec;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import stubs.sld.SldStore.Entity;

/**
 * Stands in for the SLD server's SAML2 identity provider (IdP), under {@code /sld/saml2/idp/}:
 * {@code metadata} and {@code extMetadata} (endpoints and the server's certificate), single sign-on at
 * {@code sso} by HTTP-Redirect, HTTP-POST and ECP (PAOS), single logout at {@code slo}. The sign-in is
 * plain: a user of the store's {@code Users} set with its {@code Password} property (a page form), or,
 * for ECP, the user an SLD service-user session impersonates ({@code server##database##user}, found in
 * the users' {@code Companies}). The assertion carries the attributes {@code user_roles} (the user's
 * {@code Roles}), {@code user_name} and {@code user_id}; its NameID is the user's name after a page
 * sign-in and {@code server##database##user} for ECP. A signed-in browser is answered by the
 * HTTP-Redirect binding, a page sign-in by the HTTP-POST binding. Nothing is signed. An SP's logout
 * endpoint is taken to sit beside its assertion consumer ({@code .../acs} -> {@code .../slo}).
 */
final class Idp {
	private static final String PATH = "/sld/saml2/idp/";
	private static final String COOKIE = "IDPSESSION";

	/** A browser's IdP session: the user, the session index, the SPs (issuer -> ACS URL) it signed in to. */
	private static final class Login {
		final String id = SldServer.randomHex(16);
		final String index = SAML2Codec.newId();
		final Entity user;
		final Map<String, String> sps = new ConcurrentHashMap<>();

		Login(Entity user) {
			this.user = user;
		}
	}

	private final SldServer server;
	private final Map<String, Login> logins = new ConcurrentHashMap<>();

	Idp(SldServer server) {
		this.server = server;
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String op = x.getRequestURI().getPath().substring(PATH.length());
			String method = x.getRequestMethod();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = SAML2Codec.query("?" + (x.getRequestURI().getRawQuery() == null ? ""
					: x.getRequestURI().getRawQuery()));
			String body = method.equals("POST") ? new String(SldServer.readAll(x.getRequestBody()), StandardCharsets.UTF_8) : "";
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				params.putAll(SAML2Codec.query("?" + body));
			if (op.equals("metadata") || op.equals("extMetadata"))
				send(x, 200, "application/samlmetadata+xml", metadata(x, op.equals("extMetadata")));
			else if (op.equals("sso") && type != null && type.startsWith("text/xml"))
				ecp(x, body);
			else if (op.equals("sso"))
				sso(x, params);
			else if (op.equals("slo"))
				slo(x, params);
			else
				send(x, 404, "text/plain", "No IdP endpoint " + op);
		} catch (RuntimeException e) {
			send(x, 400, "text/plain", String.valueOf(e.getMessage()));
		}
	}

	// ---------------------------------------------------------------- metadata

	private String base(HttpExchange x) {
		return server.hostUrl(x instanceof com.sun.net.httpserver.HttpsExchange);
	}

	private String metadata(HttpExchange x, boolean ext) {
		String base = base(x);
		if (ext)
			synchronized (server.store()) {
				for (Entity d : server.store().list("SldDetails"))
					if (d.str("ExternalUrls") != null)
						base = d.str("ExternalUrls").split("[,;]")[0].trim();
			}
		String sso = base + PATH + "sso", slo = base + PATH + "slo";
		return "<md:EntityDescriptor xmlns:md=\"" + SAML2Codec.NS_METADATA + "\" entityID=\"" + escape(base + PATH)
				+ "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"" + NS_PROTOCOL + "\">"
				+ "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"" + SAML2Codec.NS_DSIG + "\"><ds:X509Data>"
				+ "<ds:X509Certificate>" + certificate() + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ endpoint("SingleLogoutService", "HTTP-Redirect", slo) + endpoint("SingleLogoutService", "HTTP-POST", slo)
				+ "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
				+ endpoint("SingleSignOnService", "HTTP-Redirect", sso) + endpoint("SingleSignOnService", "HTTP-POST", sso)
				+ endpoint("SingleSignOnService", "SOAP", sso) + "</md:IDPSSODescriptor></md:EntityDescriptor>";
	}

	private static String endpoint(String name, String binding, String location) {
		return "<md:" + name + " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:" + binding + "\" Location=\""
				+ escape(location) + "\"/>";
	}

	/** Base64 DER of the server's certificate, as the clients' trust store holds it. */
	private String certificate() {
		try (InputStream in = Files.newInputStream(server.trustStore())) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, server.trustStorePassword().toCharArray());
			return Base64.getEncoder().encodeToString(ks.getCertificate("sld").getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- single sign-on

	private void sso(HttpExchange x, Map<String, String> p) throws IOException {
		String encoded = p.get("SAMLRequest");
		if (encoded == null)
			throw new IllegalArgumentException("No SAMLRequest");
		boolean redirect = x.getRequestMethod().equals("GET");
		Element request = SAML2Codec.parse(redirect ? SAML2Codec.inflate(encoded) : SAML2Codec.unbase64(encoded))
				.getDocumentElement();
		Login login = logins.get(cookie(x));
		if (p.containsKey("username")) {
			login = null;
			synchronized (server.store()) {
				for (Entity u : server.store().list("Users"))
					if (u.str("Name").equals(p.get("username")) && u.str("Password") != null
							&& u.str("Password").equals(p.get("password")))
						login = new Login(u);
			}
			if (login == null) {
				send(x, 401, "text/html", form(SAML2Codec.base64(SAML2Codec.toXml(request)), p.get("RelayState")));
				return;
			}
			logins.put(login.id, login);
			x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + login.id + "; Path=" + PATH + "; HttpOnly");
			redirect = false;
		}
		if (login == null) {
			send(x, 200, "text/html", form(SAML2Codec.base64(SAML2Codec.toXml(request)), p.get("RelayState")));
			return;
		}
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		String issuer = SAML2Codec.text(request, NS_ASSERTION, "Issuer");
		login.sps.put(issuer, acs);
		String response = response(x, request, login.user, login.user.str("Name"), login.index);
		// A signed-in browser whose request came by GET gets the Response by the HTTP-Redirect
		// binding. The SAML 2.0 web browser SSO profile allows only the HTTP-POST or Artifact
		// binding for a Response, so an IdP that follows it would post the Response here as well.
		if (redirect) {
			x.getResponseHeaders().set("Location", SAML2Codec.redirectUrl(acs, "SAMLResponse", response, p.get("RelayState")));
			send(x, 302, "text/plain", "");
		} else {
			send(x, 200, "text/html", SAML2Codec.postForm(acs, "SAMLResponse", response, p.get("RelayState")));
		}
	}

	private static String form(String request, String relayState) {
		return "<html><body><form method=\"post\" action=\"" + PATH + "sso\"><input type=\"hidden\" name=\"SAMLRequest\" value=\"" + request + "\"/>"
				+ (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>")
				+ "<label>User <input name=\"username\"/></label><label>Password <input type=\"password\" name=\"password\"/>"
				+ "</label><input type=\"submit\" value=\"Sign in\"/></form></body></html>";
	}

	/** ECP: the AuthnRequest relayed in a SOAP envelope with the cookie of an impersonating SLD session. */
	private void ecp(HttpExchange x, String body) throws IOException {
		Element request = SAML2Codec.first(SAML2Codec.parse(body), NS_PROTOCOL, "AuthnRequest");
		SldServer.Session s = server.sessions.get(String.valueOf(SldServer.cookie(x, "JSESSIONID")));
		if (request == null || s == null || s.admin || s.impersonate == null) {
			send(x, 401, "text/plain", "An ECP sign-in needs an AuthnRequest and an impersonating SLD session");
			return;
		}
		Entity user = null;
		synchronized (server.store()) {
			for (Entity u : server.store().list("Users"))
				if ("SystemUser".equals(s.impersonateType) ? s.impersonate.equals(u.str("Name"))
						: u.props.has("Companies") && hasCompany(u, s.impersonate.split("##", 3)))
					user = u;
		}
		if (user == null) {
			send(x, 401, "text/plain", "No user " + s.impersonate);
			return;
		}
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		send(x, 200, "text/xml", "<soap-env:Envelope xmlns:soap-env=\"" + SAML2Codec.NS_SOAP + "\"><soap-env:Header>"
				+ "<ns5:Response xmlns:ns5=\"" + SAML2Codec.NS_ECP + "\" soap-env:mustUnderstand=\"1\""
				+ " soap-env:actor=\"http://schemas.xmlsoap.org/soap/actor/next\" AssertionConsumerServiceURL=\""
				+ escape(acs) + "\"/></soap-env:Header><soap-env:Body>"
				+ response(x, request, user, s.impersonate, SAML2Codec.newId()) + "</soap-env:Body></soap-env:Envelope>");
	}

	private static boolean hasCompany(Entity user, String[] want) {
		for (JsonElement c : user.props.get("Companies").getAsJsonArray())
			if (want.length == 3 && want[0].equals(str(c, "DBInstance")) && want[1].equals(str(c, "CompanyDB"))
					&& want[2].equals(str(c, "SBOUser")))
				return true;
		return false;
	}

	private static String str(JsonElement o, String name) {
		JsonElement e = o.getAsJsonObject().get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private String response(HttpExchange x, Element request, Entity user, String nameId, String sessionIndex) {
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		String inResponseTo = request.getAttribute("ID");
		String issuer = base(x) + PATH;
		Instant now = Instant.now();
		StringBuilder roles = new StringBuilder();
		JsonElement r = user.props.get("Roles");
		if (r != null && r.isJsonArray())
			for (JsonElement e : r.getAsJsonArray())
				roles.append("<saml:AttributeValue>").append(escape(e.getAsString())).append("</saml:AttributeValue>");
		return "<samlp:Response xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION + "\" ID=\""
				+ SAML2Codec.newId() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acs)
				+ "\" InResponseTo=\"" + escape(inResponseTo) + "\"><saml:Issuer>" + escape(issuer) + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"" + SAML2Codec.SUCCESS + "\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"" + SAML2Codec.newId() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
				+ "<saml:Issuer>" + escape(issuer) + "</saml:Issuer><saml:Subject><saml:NameID>" + escape(nameId)
				+ "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
				+ "<saml:SubjectConfirmationData InResponseTo=\"" + escape(inResponseTo) + "\" Recipient=\"" + escape(acs)
				+ "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300)
				+ "\"><saml:AudienceRestriction><saml:Audience>"
				+ escape(SAML2Codec.text(request, NS_ASSERTION, "Issuer")) + "</saml:Audience></saml:AudienceRestriction>"
				+ "</saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + sessionIndex
				+ "\"><saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password"
				+ "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement><saml:AttributeStatement>"
				+ "<saml:Attribute Name=\"user_roles\">" + roles + "</saml:Attribute>"
				+ "<saml:Attribute Name=\"user_name\"><saml:AttributeValue>" + escape(user.str("Name"))
				+ "</saml:AttributeValue></saml:Attribute><saml:Attribute Name=\"user_id\"><saml:AttributeValue>"
				+ escape(user.id) + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
				+ "</saml:Assertion></samlp:Response>";
	}

	// ---------------------------------------------------------------- single logout

	/**
	 * A LogoutRequest from an SP ends the browser's IdP session and is answered at the SP's logout
	 * endpoint; {@code ?logout} (no SAML message) starts the logout at the first SP of the session; the
	 * SP's LogoutResponse to that ends the IdP session.
	 */
	private void slo(HttpExchange x, Map<String, String> p) throws IOException {
		boolean redirect = x.getRequestMethod().equals("GET");
		Login login = logins.get(cookie(x));
		String message = p.containsKey("SAMLRequest") ? p.get("SAMLRequest") : p.get("SAMLResponse");
		if (message == null) {
			if (login == null || login.sps.isEmpty()) {
				send(x, 200, "text/plain", "Not signed in");
				return;
			}
			Map.Entry<String, String> sp = login.sps.entrySet().iterator().next();
			String request = "<samlp:LogoutRequest xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION
					+ "\" ID=\"" + SAML2Codec.newId() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
					+ "\" Destination=\"" + escape(sloOf(sp.getValue())) + "\"><saml:Issuer>" + escape(base(x) + PATH)
					+ "</saml:Issuer><saml:NameID>" + escape(login.user.str("Name")) + "</saml:NameID><samlp:SessionIndex>"
					+ login.index + "</samlp:SessionIndex></samlp:LogoutRequest>";
			x.getResponseHeaders().set("Location", SAML2Codec.redirectUrl(sloOf(sp.getValue()), "SAMLRequest", request, null));
			send(x, 302, "text/plain", "");
			return;
		}
		Element root = SAML2Codec.parse(redirect ? SAML2Codec.inflate(message) : SAML2Codec.unbase64(message))
				.getDocumentElement();
		if (login != null)
			logins.remove(login.id);
		if ("LogoutResponse".equals(root.getLocalName())) {
			Element status = SAML2Codec.first(root, NS_PROTOCOL, "StatusCode");
			send(x, 200, "text/plain", "Signed out: " + (status == null ? null : status.getAttribute("Value")));
			return;
		}
		// This LogoutRequest is answered only to the SP that sent it. Under the SAML 2.0 single
		// logout profile, an IdP first sends logout requests to the session's other SPs, which
		// this stub does not do: it drops the IdP session at once.
		String issuer = SAML2Codec.text(root, NS_ASSERTION, "Issuer");
		String acs = login == null ? null : login.sps.get(issuer);
		if (acs == null) {
			send(x, 200, "text/plain", "Not signed in at " + issuer);
			return;
		}
		String slo = sloOf(acs);
		String response = "<samlp:LogoutResponse xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION
				+ "\" ID=\"" + SAML2Codec.newId() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now()
				+ "\" Destination=\"" + escape(slo) + "\" InResponseTo=\"" + escape(root.getAttribute("ID"))
				+ "\"><saml:Issuer>" + escape(base(x) + PATH) + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\""
				+ SAML2Codec.SUCCESS + "\"/></samlp:Status></samlp:LogoutResponse>";
		x.getResponseHeaders().set("Location", SAML2Codec.redirectUrl(slo, "SAMLResponse", response, p.get("RelayState")));
		send(x, 302, "text/plain", "");
	}

	private static String sloOf(String acs) {
		return acs.replaceAll("/acs$", "/slo");
	}

	// ---------------------------------------------------------------- helpers

	private static String cookie(HttpExchange x) {
		return String.valueOf(SldServer.cookie(x, COOKIE));
	}

	private static void send(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(b);
		}
	}
}
