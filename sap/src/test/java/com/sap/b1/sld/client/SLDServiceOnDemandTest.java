/*
 * Runs SLDServiceBuilder and the stateless requests against an on-demand SldServer reached over
 * plain HTTP. There is no reset between tests, so each test calls init again with fresh specs and
 * replaces whatever the previous test left.
 */
package com.sap.b1.sld.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.impl.SLDServiceODImpl;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.client.stateless.SLDPostService;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldServer;

/** The library against an on-demand stand-in over plain HTTP. */
public class SLDServiceOnDemandTest {

	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldStandIn.start(true);
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	@Test
	public void initFromSpecsTakesTheOnDemandWay() {
		// With tls false the specs point at the plain HTTP address, and the builder must choose
		// the on-demand implementation.
		assertTrue(SLDServiceBuilder.init(SldStandIn.specs(sld, false)));
		SLDService svc = SLDServiceBuilder.getSLDService();
		assertTrue(svc instanceof SLDServiceODImpl);
		assertEquals("serviceUser", SLDServiceBuilder.getServiceToken().getUserName());
		// Company access is answered from the server's default data file, where the user manager
		// may reach DEMO_US on that database.
		assertTrue(svc.canUserAccessCompany(1, "localhost:30013", "DEMO_US", "manager"));
	}

	@Test
	public void statelessRequestsWithServiceTokenAndAdmin() throws Exception {
		SLDServiceBuilder.init(SldStandIn.specs(sld, false));
		UserCredential token = SLDServiceBuilder.getServiceToken();
		SLDGetService get = new SLDGetService(sld.serviceUrl(false) + "ServiceUnits");
		get.setServiceUserCredential(token);
		CloseableHttpResponse res = get.execute();
		assertTrue(EntityUtils.toString(res.getEntity()).contains("Unit1"));
		res.close();

		SLDPostService post = new SLDPostService(sld.serviceUrl(false) + "BackupServices");
		// The POST is sent with the admin credential, while the GET above uses the service token,
		// so both ways of authenticating are covered.
		post.setAdminUserCredential(SldStandIn.ADMIN);
		post.setRequestData("{\"Name\":\"backup\",\"Port\":\"3000\"}");
		res = post.execute();
		assertEquals(201, res.getStatusLine().getStatusCode());
		res.close();
	}
}
