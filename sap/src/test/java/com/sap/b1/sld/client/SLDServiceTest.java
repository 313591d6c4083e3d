/*
 * Drives an SLDService obtained from SLDServiceBuilder, and the stateless GET, POST and MERGE
 * requests, against one on-premise SldServer over HTTPS. Every call to as() runs init again, so a
 * test can switch between registering as a new SP and acting as an SP that already exists. The
 * server stays up for the whole class, so registrations made by one test remain visible to later
 * ones.
 */
package com.sap.b1.sld.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.SLDHttpClient;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.SPInfo.SPType;
import com.sap.b1.sld.client.model.SPInfoBeanFactory;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.GetTenantsWithCompanyDBResponse;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.client.stateless.SLDMergeService;
import com.sap.b1.sld.client.stateless.SLDPostService;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.sld.SldServer;

/** SLDService and the stateless requests against an on-premise stand-in over HTTPS. */
public class SLDServiceTest {

	private static final String DB = "localhost:30013";
	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldStandIn.start(false);
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	private static SPInfo sp(SPType type, String url) {
		// The factory gives a bean of the right subtype, and only the access URL is filled in; the
		// other fields keep the factory's defaults.
		SPInfo sp = SPInfoBeanFactory.getSPInfo(type);
		sp.setAccessURL(url);
		return sp;
	}

	/** Inits as an SP of the type (a program registers that way); with an ID the SP must exist. */
	private static SLDService as(SPType type, String id) {
		SLDServiceSpecs specs = SldStandIn.specs(sld, true);
		// A null type keeps the SP type the specs already carry.
		if (type != null)
			specs.setSPType(type);
		if (id != null) {
			specs.setSPIdentity(id);
			// With an identity given, init validates that the SP is registered, so a stale or
			// deleted ID fails at this point.
			specs.setPerformRegisterValidation(true);
		}
		SLDServiceBuilder.init(specs);
		return SLDServiceBuilder.getSLDService();
	}

	@Test
	public void registerReuseGetUpdateDelete() {
		String id = as(SPType.B1WebServers, null).doSPRegistration(sp(SPType.B1WebServers, "https://localhost:40000"));
		assertNotNull(id);
		// Registering the same access URL a second time must return the same ID, not create a
		// second SP.
		assertEquals(id, as(SPType.B1WebServers, null).doSPRegistration(sp(SPType.B1WebServers, "https://localhost:40000")));

		SLDService svc = as(SPType.B1WebServers, id);
		SPInfo got = svc.getRegisteredSPInfo();
		assertEquals("localhost", got.getName());
		// The name is derived from the URL's host, and the stored access URL gains a /dispatcher
		// suffix for this SP type.
		assertEquals("https://localhost:40000/dispatcher", got.getAccessURL());

		got.setMetaData("<md/>");
		svc.updateRegisteredSPInfo(got);
		assertEquals("<md/>", svc.getRegisteredSPInfo().getMetaData());

		// Once the SP is deleted, the service that was validated for it can no longer read it back
		// and throws.
		svc.deleteRegisteredSPServer();
		try {
			svc.getRegisteredSPInfo();
			fail();
		} catch (SLDServiceException expected) {
		}
	}

	@Test
	public void bindingTenantsAndCompanyAccess() {
		// Each test uses its own port, so registrations reused by URL on the shared server stay
		// apart between tests.
		SPInfo web = sp(SPType.B1WebServers, "https://localhost:40001");
		String id = as(SPType.B1WebServers, null).doSPRegistration(web);
		SLDService svc = as(SPType.B1WebServers, id);
		// The binding ties the database's service unit to this SP, and only after that can it see
		// tenants.
		svc.doServiceUnitBinding(DB, web);

		GetTenantsWithCompanyDBResponse.TenantsInfo[] tenants = svc.getTenantsWithCompanyDatabase().getD().getResults();
		// Two tenants come from the data file's service unit for the database, with DEMO_US listed
		// first.
		assertEquals(2, tenants.length);
		assertEquals("DEMO_US", tenants[0].getCompanyDatabase().getName());
		assertTrue(svc.canUserAccessCompany(1, DB, "DEMO_US", "manager"));
		assertFalse(svc.canUserAccessCompany(1, DB, "DEMO_DE", "manager"));
	}

	@Test
	public void registrationBindsTheServiceUnitOfItsDatabase() {
		SPInfo xapp = sp(SPType.XAppServices, "https://localhost:40002");
		// With a bound database set, registration alone binds the service unit, so no separate
		// doServiceUnitBinding call is needed here.
		xapp.setBoundDBName(DB);
		String id = as(SPType.XAppServices, null).doSPRegistration(xapp);
		assertEquals(2, as(SPType.XAppServices, id).getTenantsWithCompanyDatabase().getD().getResults().length);
	}

	@Test(expected = SLDServiceException.class)
	public void bindingRefusedForNonManagedEntity() {
		// Binding is refused for the NonManagedEntity type, and the refusal arrives as an
		// SLDServiceException.
		as(null, null).doServiceUnitBinding(DB, SPInfoBeanFactory.getSPInfo(SPType.NonManagedEntity));
	}

	@Test
	public void doServiceAndAnSldErrorWithTheServersMessage() throws Exception {
		SLDService svc = as(null, null);
		CloseableHttpResponse res = svc.doService(new HttpGet(sld.serviceUrl(true) + "ServiceUnits"));
		assertTrue(EntityUtils.toString(res.getEntity()).contains("Unit1"));
		res.close();
		try {
			// The server has no Mailers entity with that key, and the exception must carry the
			// server's message, which names the requested path.
			svc.doService(new HttpGet(sld.serviceUrl(true) + "Mailers(999)"));
			fail();
		} catch (SLDServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Mailers(999)"));
		}
	}

	@Test
	public void statelessRequestsWithAdminAndServiceUser() throws Exception {
		as(null, null);
		UserCredential token = SLDServiceBuilder.getServiceToken();
		SLDPostService post = new SLDPostService(sld.serviceUrl(true) + "Mailers");
		post.setAdminUserCredential(SldStandIn.ADMIN);
		// The description is non-ASCII, and the response is decoded as UTF-8 explicitly, so the
		// check holds whatever the platform's default charset is.
		post.setRequestData("{\"Name\":\"mailhost\",\"Port\":\"25\",\"Description\":\"\u6771\u4eac\"}");
		CloseableHttpResponse res = post.execute();
		assertEquals(201, res.getStatusLine().getStatusCode());
		JsonObject created = JsonParser.parseString(EntityUtils.toString(res.getEntity(), "UTF-8")).getAsJsonObject().getAsJsonObject("d");
		String id = created.get("ID").getAsString();
		res.close();
		assertEquals("\u6771\u4eac", created.get("Description").getAsString());

		// MERGE changes only the fields it sends: the Name set by the POST must survive, as the
		// later GET shows.
		SLDMergeService merge = new SLDMergeService(sld.serviceUrl(true) + "Mailers(" + id + ")");
		merge.setServiceUserCredential(token);
		merge.setRequestData("{\"Port\":\"2525\",\"Description\":\"\u5927\u962a\"}");
		merge.execute().close();

		SLDGetService get = new SLDGetService(sld.serviceUrl(true) + "Mailers(" + id + ")");
		get.setServiceUserCredential(token);
		res = get.execute();
		// The service-user GET leaves a session ID in SLDHttpClient's static state, and it is read
		// here before the response is closed.
		assertNotNull(SLDHttpClient.getJSessionID());
		JsonObject d = JsonParser.parseString(EntityUtils.toString(res.getEntity(), "UTF-8")).getAsJsonObject().getAsJsonObject("d");
		res.close();
		assertEquals("2525", d.get("Port").getAsString());
		assertEquals("mailhost", d.get("Name").getAsString());
		assertEquals("\u5927\u962a", d.get("Description").getAsString());
	}
}
