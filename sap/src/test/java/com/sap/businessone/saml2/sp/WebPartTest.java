/*
 * Starts the SLD server with users, a service-user binding and a database, writes a local-machine
 * file pointing at it, and runs the web app from src/main/webapp in embedded Jetty under /sp.
 * Tests act as a browser through Browser, following each redirect by hand and checking status and
 * Location at every hop of SAML sign-in, company choice and logout. The store entries, the Conf
 * file and catalina.home must all exist before jetty.start; listenerReadsTheLocalMachineFile then
 * checks what the app read from that file. The hosting-listener test calls listeners directly and
 * reads the static SAML2SPManager state they set.
 */
package com.sap.businessone.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sap.b1.sld.client.ContextBuilder;
import com.sap.b1.sld.client.SldStandIn;
import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.web.SLDClientAsyncContextListener;
import com.sap.b1.sld.client.web.SLDClientContextListener;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.IOException;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sld.SldServer;

/**
 * The web part as the container starts it from src/main/webapp/WEB-INF/web.xml (local-machine mode),
 * against the SLD stand-in and its IdP.
 */
public class WebPartTest {
	private static final String DB = "localhost:30013";
	/**
	 * One password shared by all users, made unique per run with nanoTime.
	 */
	private static final String PASSWORD = "test-pw-" + System.nanoTime();

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SldServer sld;
	private static Server jetty;
	private static String sp;
	private static String serviceToken;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldStandIn.start(false, null);
		serviceToken = "test-token-" + System.nanoTime();
		// Binds the service user svc to a token; the local-machine file below names the same user
		// and token, encrypted.
		sld.store().create("ServiceUserBindings", json("Username", "svc", "Token", serviceToken));
		sld.store().create("DatabaseInstances", json("Name", DB, "ServerType", "HANADB"));
		addUser("alice", "B1User");
		addUser("bob", "Guest");
		// carol gets ID 0, which userWithIdZeroMayNotTakeACompanyFromTheUrl depends on.
		addUser("carol", "B1User", 0);

		Path conf = dir.getRoot().toPath().resolve("Conf");
		Files.createDirectories(conf);
		Files.createDirectories(dir.getRoot().toPath().resolve("tomcat"));
		// SLDAddress sits under sboNodeName, and the encrypted service user and password under
		// sapManagerNodeName/Licence Server.
		Files.write(conf.resolve("b1-local-machine.xml"), ("<conf><node name=\"" + CommonString.sboNodeName + "\"><leaf name=\"SLDAddress\">"
				+ "<value>" + sld.hostUrl(true) + "</value></leaf></node><node name=\"" + CommonString.sapManagerNodeName + "\"><node name=\"Licence Server\">"
				+ "<leaf name=\"ServiceUserName\"><value>" + CipherUtils.encrypt("svc") + "</value></leaf>"
				+ "<leaf name=\"ServicePassword\"><value>" + CipherUtils.encrypt(serviceToken) + "</value></leaf>"
				+ "</node></node></conf>").getBytes(StandardCharsets.UTF_8));
		// Points at the tomcat folder beside Conf and is set before jetty.start, so the app sees
		// it when it starts.
		System.setProperty("catalina.home", dir.getRoot().toPath().resolve("tomcat").toString());

		// Port 0 lets the system pick a free port, which is read back from the connector once
		// Jetty has started.
		jetty = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/sp");
		// Parent-first class loading makes the app use the test's copies of its classes, so static
		// state such as B1LocalMachineConfig is visible to the tests.
		app.setParentLoaderPriority(true);
		// Registers the Jasper initializer so the app's JSP pages can be compiled and served.
		app.setAttribute("org.eclipse.jetty.containerInitializers",
				java.util.Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		app.addBean(new ServletContainerInitializersStarter(app), true);
		jetty.setHandler(app);
		jetty.start();
		sp = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/sp";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		sld.stop();
	}

	/**
	 * Builds a JSON object from alternating keys and values.
	 */
	private static JsonObject json(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	/**
	 * ID is optional through the varargs. Only B1User users get companies: DEMO_US on DB twice,
	 * once as manager and once with a non-ASCII user code.
	 */
	private static void addUser(String name, String role, long... id) {
		JsonObject u = json("Name", name, "Password", PASSWORD);
		if (id.length > 0)
			u.addProperty("ID", id[0]);
		JsonArray roles = new JsonArray();
		roles.add(role);
		u.add("Roles", roles);
		JsonArray companies = new JsonArray();
		if (role.equals("B1User")) {
			companies.add(json("DBInstance", DB, "CompanyDB", "DEMO_US", "SBOUser", "manager"));
			companies.add(json("DBInstance", DB, "CompanyDB", "DEMO_US", "SBOUser", "m\u00e4nager"));
		}
		u.add("Companies", companies);
		sld.store().create("Users", u);
	}

	/** A browser: keeps cookies, follows no redirects. */
	private static final class Browser {
		final BasicCookieStore cookies = new BasicCookieStore();
		/**
		 * Redirects are not followed, so each hop's status and Location can be checked; the cookie
		 * store keeps both the SP and the IdP sessions.
		 */
		final CloseableHttpClient client = HttpClientCustomBuilder.createDefaultHttpClientBuilder(true)
				.setDefaultCookieStore(cookies).disableRedirectHandling().build();
		int status;
		String location;
		String body;

		Browser go(HttpUriRequest req) throws IOException {
			HttpResponse res = client.execute(req);
			status = res.getStatusLine().getStatusCode();
			// Location stays null when the response has none, and body is empty when there is no
			// entity.
			location = res.getFirstHeader("Location") == null ? null : res.getFirstHeader("Location").getValue();
			body = res.getEntity() == null ? "" : EntityUtils.toString(res.getEntity());
			return this;
		}

		Browser get(String url) throws IOException {
			return go(new HttpGet(url));
		}

		Browser post(String url, String... kv) throws IOException {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> form = new ArrayList<>();
			for (int i = 0; i < kv.length; i += 2)
				form.add(new BasicNameValuePair(kv[i], kv[i + 1]));
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			return go(post);
		}

		/** Submits the auto-post form of the last page. */
		Browser submit() throws IOException {
			// Acts like a browser on an auto-posting page: it takes the first action URL and every
			// name/value input, unescapes &amp; and &quot;, then posts them.
			Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(body);
			assertTrue(body, action.find());
			List<String> kv = new ArrayList<>();
			// Only inputs whose name is a plain word are collected.
			Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(body);
			while (input.find()) {
				kv.add(input.group(1));
				kv.add(input.group(2).replace("&amp;", "&").replace("&quot;", "\""));
			}
			return post(action.group(1).replace("&amp;", "&"), kv.toArray(new String[0]));
		}

		/** From a protected page through the IdP's sign-in form to the ACS; ends at the ACS's answer. */
		Browser signIn(String page, String user) throws IOException {
			get(page);
			// An unauthenticated request to a protected page must be redirected to the IdP.
			assertEquals(302, status);
			String idp = location;
			get(idp);
			assertTrue(body, body.contains("password"));
			// The IdP's sign-in page carries the SAMLRequest in a hidden field. It is posted with
			// the credentials to the IdP URL without its query string.
			Matcher req = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]+)\"").matcher(body);
			assertTrue(req.find());
			post(idp.substring(0, idp.indexOf('?')), "SAMLRequest", req.group(1), "username", user, "password", PASSWORD);
			assertEquals(200, status);
			// A successful sign-in returns an auto-post form to the ACS, which submit() sends on.
			return submit();
		}
	}

	private static String companyQuery(String company) {
		// Query parameters the company filter reads; the user code is always manager.
		return "company_database_name=" + company + "&dbserver_name=" + DB + "&sbo_user_code=manager";
	}

	@Test
	public void listenerReadsTheLocalMachineFile() {
		// Works only because parent-first loading shares B1LocalMachineConfig between the app and
		// the test.
		assertEquals(sld.hostUrl(true), B1LocalMachineConfig.getB1LocalMachineParser().getSLDAddress());
		assertEquals("svc", B1LocalMachineConfig.getB1LocalMachineParser().getServiceUser());
		assertEquals(serviceToken, B1LocalMachineConfig.getB1LocalMachineParser().getServiceUserPass());
	}

	@Test
	public void corbaLicenseServerWithoutPortIsTheSldAddress() throws IOException {
		Path conf = dir.getRoot().toPath().resolve("corba.xml");
		Files.write(conf, ("<conf><node name=\"" + CommonString.sboNodeName + "\"><leaf name=\"LicenseServer\"><value>lichost</value></leaf>"
				+ "<leaf name=\"LicenseServerProtocol\"><value>CORBA</value></leaf></node></conf>").getBytes(StandardCharsets.UTF_8));
		B1LocalMachineParser parser = new B1LocalMachineParser();
		parser.setConfigFile(conf.toString());
		parser.doParse();
		assertEquals("https://lichost", parser.getSLDAddress());
	}

	@Test
	public void browserSignsInAndUrlCompanyFilterTakesTheCompany() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy", "alice");
		// After the ACS the browser is sent back to the page it first asked for.
		assertEquals(302, b.status);
		assertEquals(sp + "/dummy", b.location);
		// With a company in the query the page opens and the dummy page prints the user's
		// attributes.
		b.get(sp + "/dummy?" + companyQuery("DEMO_US"));
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("Named ID:alice"));
		assertTrue(b.body, b.body.contains("user_roles:B1User"));
		assertTrue(b.body, b.body.contains("company_database_name:DEMO_US"));
	}

	@Test
	public void userWithIdZeroMayNotTakeACompanyFromTheUrl() throws IOException {
		// carol has ID 0; even with a company in the URL, the page sends her to choose_company.
		String page = sp + "/dummy?" + companyQuery("DEMO_DE");
		Browser b = new Browser().signIn(page, "carol");
		assertEquals(page, b.location);
		b.get(page);
		assertEquals(302, b.status);
		assertEquals(sp + "/saml2/sp/choose_company", b.location);
	}

	@Test
	public void userWithoutAllowedRoleGets401() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy", "bob");
		assertEquals(401, b.status);
		assertTrue(b.body, b.body.contains("Invalid role"));
	}

	@Test
	public void signedInAtTheIdPTheResponseComesByRedirect() throws IOException {
		Browser first = new Browser().signIn(sp + "/dummy", "alice");
		Browser b = new Browser();
		// Copies only cookies not scoped to /sp, so the new browser is signed in at the IdP but
		// has no SP session.
		first.cookies.getCookies().stream().filter(c -> !"/sp".equals(c.getPath())).forEach(b.cookies::addCookie);
		// Being signed in at the IdP, it answers with a redirect carrying SAMLResponse instead of
		// a sign-in form.
		b.get(sp + "/dummy").get(b.location);
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(sp + "/saml2/sp/acs?SAMLResponse="));
		b.get(b.location);
		assertEquals(302, b.status);
		assertEquals(sp + "/dummy", b.location);
	}

	@Test
	public void acsWithoutSessionGets401() throws IOException {
		// A SAMLResponse posted with no session that started a request is refused with 401.
		Browser b = new Browser().post(sp + "/saml2/sp/acs", "SAMLResponse", "PHg+PC94Pg==");
		assertEquals(401, b.status);
	}

	@Test
	public void ecpClientSignsInThroughTheBackendHelper() throws IOException {
		// Runs once with an ASCII user code and once with a non-ASCII one.
		for (String user : new String[] { "manager", "m\u00e4nager" }) {
			SAMLSPBackendHelper helper = new SAMLSPBackendHelper();
			// Uses the service user's token to get an SLD session for the user. loginSPwithSAML
			// turns that session into an SP session, returned as the context's cookies.
			String sldSession = helper.impersonateLoginSession(sld.serviceUrl(true), "svc", serviceToken, DB, "DEMO_US", user);
			assertNotNull(sldSession);
			HttpClientContext context = helper.loginSPwithSAML(sp + "/dummy", sldSession);
			assertNotNull(context);
			Browser b = new Browser();
			context.getCookieStore().getCookies().forEach(b.cookies::addCookie);
			b.get(sp + "/dummy");
			assertEquals(200, b.status);
			// The Named ID joins database, company and user code with "##".
			assertTrue(b.body, b.body.contains("Named ID:" + DB + "##DEMO_US##" + user));
		}
	}

	@Test
	public void companyIsChosenOnThePageWhenTheSldAllowsIt() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy", "alice");
		b.get(sp + "/dummy");
		assertEquals(302, b.status);
		assertEquals(sp + "/saml2/sp/choose_company", b.location);
		b.get(b.location);
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("name=\"company_database_name\""));
		// DEMO_DE is not among alice's companies, so it is refused with 403; the next post lacks
		// sbo_user_code and is refused as well.
		b.post(sp + "/saml2/sp/choose_company", "company_database_name", "DEMO_DE", "dbserver_name", DB, "sbo_user_code", "manager");
		assertEquals(403, b.status);
		b.post(sp + "/saml2/sp/choose_company", "company_database_name", "DEMO_US", "dbserver_name", DB);
		assertEquals(403, b.status);
		// A complete, allowed choice redirects to the original page, which then opens.
		b.post(sp + "/saml2/sp/choose_company", "company_database_name", "DEMO_US", "dbserver_name", DB, "sbo_user_code", "manager");
		assertEquals(302, b.status);
		assertEquals(sp + "/dummy", b.location);
		assertEquals(200, b.get(sp + "/dummy").status);
	}

	@Test
	public void sldServiceServletListsDatabaseInstances() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy", "alice");
		b.get(sp + "/saml2/sp/sldservice?action=DatabaseInstances");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains(DB));
		b.get(sp + "/saml2/sp/sldservice?action=GetCurrentUserCompanyDatabases&id=1");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains(DB));
		// An id that matches no user ends in 500.
		assertEquals(500, b.get(sp + "/saml2/sp/sldservice?action=GetCurrentUserCompanyDatabases&id=99").status);
	}

	@Test
	public void logoutTriggeredAtTheSpEndsAtTheIdPAndComesBack() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy?" + companyQuery("DEMO_US"), "alice");
		// SP-initiated logout: the SP redirects to the IdP, the IdP answers at the SP's slo
		// endpoint, and the SP ends at its root with a t parameter.
		b.get(sp + "/saml2/sp/slo/initiate");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("/sld/saml2/idp/slo?SAMLRequest="));
		b.get(b.location);
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(sp + "/saml2/sp/slo?SAMLResponse="));
		b.get(b.location);
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(sp + "?t="));
		b.get(sp + "/dummy");
		// Afterwards the IdP session is gone too, so the next protected page leads to a fresh
		// sign-in form.
		assertTrue(b.location, b.location.contains("/sld/saml2/idp/sso?SAMLRequest="));
		b.get(b.location);
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("password"));
	}

	@Test
	public void logoutStartedAtTheIdPIsAnsweredBySloFilter() throws IOException {
		Browser b = new Browser().signIn(sp + "/dummy?" + companyQuery("DEMO_US"), "alice");
		// Logout started at the IdP sends a SAMLRequest to the SP's slo endpoint.
		b.get(sld.hostUrl(true) + "/sld/saml2/idp/slo?logout=1");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.startsWith(sp + "/saml2/sp/slo?SAMLRequest="));
		b.get(b.location);
		assertEquals(200, b.status);
		// The SP answers with an auto-post form; posting it returns the IdP's success status page.
		b.submit();
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("Signed out: urn:oasis:names:tc:SAML:2.0:status:Success"));
		// The SP session is gone, so the protected page redirects again.
		assertEquals(302, b.get(sp + "/dummy").status);
	}

	/** A hosting application's listeners: the SLD-config.xml it keeps in its own folder. */
	public static class HostListener extends SLDClientContextListener {
		@Override
		protected void prepareCustomConfiguration() {
			ContextBuilder.setApplicationIdentity(new ApplicationIdentity("54455354415050"));
			SLDInfoXMLHolder.setConfigFileLocation(dir.getRoot().getPath() + File.separator + "host");
		}
	}

	/**
	 * Only sets the config location; it does not set an application identity.
	 */
	public static class HostAsyncListener extends SLDClientAsyncContextListener {
		@Override
		protected void prepareCustomConfiguration() {
			SLDInfoXMLHolder.setConfigFileLocation(dir.getRoot().getPath() + File.separator + "host");
		}
	}

	@Test
	public void hostingListenersSetTheSpSpecsFromTheStoredConfigAndFromTheSld() {
		// The service-layer entity whose id goes into the stored config as sldSPIdentity.
		String id = sld.store().create("B1ServiceLayers", json("Name", "sl", "AccessURL", "https://localhost:50000")).id;
		new File(dir.getRoot(), "host").mkdirs();
		SLDInfoXMLHolder.setConfigFileLocation(dir.getRoot().getPath() + File.separator + "host");
		Map<String, String> stored = new HashMap<>();
		stored.put("sldSchema", "https");
		stored.put("sldAddr", "localhost");
		stored.put("sldPort", String.valueOf(sld.httpsPort()));
		stored.put("sldSPType", "B1ServiceLayers");
		stored.put("sldSPIdentity", id);
		stored.put("sldServiceUser", "svc");
		stored.put("sldServiceUserPassword", serviceToken);
		// Writes the stored config into the host folder before either listener runs.
		new SLDInfoXMLHolder().updateSLDInfo(stored);

		// Called without a servlet context. The async listener sets the SP identity and IdP
		// address from the stored config but leaves SLDServiceBuilder uninitialized.
		new HostAsyncListener().contextInitialized(null);
		assertFalse(SLDServiceBuilder.isInitialized());
		assertEquals(id, SAML2SPManager.getSPIdentity());
		assertEquals(sld.hostUrl(true), SAML2SPManager.getIDPAddress());

		// The synchronous listener initializes SLDServiceBuilder. The SP address it sets is the
		// entity's AccessURL.
		new HostListener().contextInitialized(null);
		assertTrue(SLDServiceBuilder.isInitialized());
		assertEquals("B1ServiceLayers", SAML2SPManager.getSPType().name());
		assertEquals("svc", SAML2SPManager.getServiceUserCredential().getUserName());
		assertEquals("https://localhost:50000", SAML2SPManager.getSPAddress());
	}
}
