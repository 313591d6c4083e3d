/*
 * Checks SLDServiceBuilder's static set-up against one on-premise SldServer that is started once
 * for the class and reached over TLS. SLDInfoXMLHolder is pointed at a class-wide temporary
 * folder, so any config file written there stays for later tests in the same class. reset() after
 * every test clears the builder's static state, but it leaves that file in place. Most tests
 * compare the token the builder ends up holding with the Token of the first ServiceUserBindings
 * entry in the server's store.
 */
package com.sap.b1.sld.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.impl.SLDServiceOPImpl;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sld.SldServer;

/** SLDServiceBuilder against an on-premise stand-in over HTTPS. */
public class SLDServiceBuilderTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldStandIn.start(false);
		// This runs before any test calls init, so every config file a test persists is written
		// under the temporary folder rather than the default location.
		SLDInfoXMLHolder.setConfigFileLocation(dir.getRoot().getPath());
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	@After
	public void reset() {
		// SLDServiceBuilder holds its result statically, so without this reset one test's
		// initialized service would leak into the next.
		SLDServiceBuilder.reset();
	}

	private static String serverToken() {
		// Takes the first binding only, which assumes the store holds at least one; with none,
		// next() throws NoSuchElementException.
		return sld.store().list("ServiceUserBindings").iterator().next().str("Token");
	}

	@Test
	public void initFromSpecsWithAdminFetchesAndDecryptsTheServiceToken() {
		// This removes a file an earlier test may have left in the shared folder, so init finds no
		// stored credential and has to fetch the token with the admin credential.
		new File(dir.getRoot(), "SLD-config.xml").delete();
		SLDServiceSpecs specs = SldStandIn.specs(sld, true);
		specs.setSkipPersistent(false); // the default flags: the credential goes to a new file
		assertTrue(SLDServiceBuilder.init(specs));
		assertTrue(SLDServiceBuilder.getSLDService() instanceof SLDServiceOPImpl);
		// The password must equal the server's stored Token exactly, so the value the builder
		// hands out is the plain token and not its transported form.
		assertEquals(serverToken(), SLDServiceBuilder.getServiceToken().getPassword());
		assertEquals(sld.httpsPort(), SLDServiceBuilder.getSLDLocation().getPort());
		assertEquals("localhost", SLDServiceBuilder.getIDPLocation().getHostName());
		assertEquals(18443, SLDServiceBuilder.getIDPExtLocation().getPort());
		SLDServiceBuilder.reset();
		assertFalse(SLDServiceBuilder.isInitialized());
	}

	/**
	 * Persistence is switched on here, unlike the default specs, so init writes both the SLD info
	 * and the service credential to the config file.
	 */
	private static SLDServiceSpecs persistingSpecs() {
		SLDServiceSpecs specs = SldStandIn.specs(sld, true);
		specs.setSkipPersistent(false);
		specs.setPersistentSLDInfo(true);
		return specs;
	}

	@Test
	public void storedServiceCredentialIsUsedAndABadOneGivesWayToTheAdmins() {
		// The first init uses the admin and stores the service credential, so the second init can
		// succeed with the admin removed, on the stored credential alone.
		SLDServiceBuilder.init(persistingSpecs());
		SLDServiceSpecs specs = persistingSpecs();
		specs.setAdminUserCredential(null);
		assertTrue(SLDServiceBuilder.init(specs));

		Map<String, String> bad = new HashMap<String, String>();
		bad.put("sldServiceUser", SLDServiceBuilder.getServiceToken().getUserName());
		bad.put("sldServiceUserPassword", "not-the-token");
		// The user name is kept and only the stored password is spoiled, so the next init must
		// find the token refused and fall back to the admin still present in the specs.
		new SLDInfoXMLHolder().updateServiceUserCredential(bad);
		assertTrue(SLDServiceBuilder.init(persistingSpecs()));
		assertEquals(serverToken(), SLDServiceBuilder.getServiceToken().getPassword());
		// This reads the file again to check that the fallback also rewrote the stored password
		// with the server's token.
		assertEquals(serverToken(), new SLDInfoXMLHolder().getStoredSLDInfo().get("sldServiceUserPassword"));
	}

	@Test(expected = SLDServiceException.class)
	public void refusedStoredTokenWithoutAdminFails() {
		SLDServiceSpecs specs = SldStandIn.specs(sld, true);
		specs.setAdminUserCredential(null);
		// The specs skip persistence, so the only credential is this refused one, and with no
		// admin to fall back on, init throws instead of returning false.
		specs.setServiceUserCredential(new UserCredential("service", "not-the-token"));
		SLDServiceBuilder.init(specs);
	}

	@Test(expected = SLDServiceException.class)
	public void wrongAdminPasswordFails() {
		SLDServiceSpecs specs = SldStandIn.specs(sld, true);
		specs.setAdminUserCredential(new UserCredential(SldStandIn.ADMIN.getUserName(), "wrong"));
		SLDServiceBuilder.init(specs);
	}

	@Test
	public void adminPasswordBeyondLatin1LogsOn() throws Exception {
		// The password holds characters outside ISO-8859-1, so any step that encodes credentials
		// in Latin-1 would send a different password.
		String password = "pw-\u5bc6\u7801";
		// A second server with no data file and this admin password; it is stopped in the finally
		// block so its ports are freed even when an assertion fails.
		SldServer other = SldStandIn.start(false, null, password);
		try {
			SLDServiceSpecs specs = SldStandIn.specs(other, true);
			specs.setAdminUserCredential(new UserCredential(SldStandIn.ADMIN.getUserName(), password));
			assertTrue(SLDServiceBuilder.init(specs));
			// The stateless GET is checked as well, because it sends the admin credential by its
			// own path rather than through the builder.
			SLDGetService get = new SLDGetService(other.serviceUrl(true) + "ServiceUnits");
			get.setAdminUserCredential(SldStandIn.ADMIN.getUserName(), password);
			get.execute().close();
		} finally {
			other.stop();
		}
	}

	@Test
	public void initFromStoredConfig() {
		SLDServiceBuilder.init(persistingSpecs());
		SLDServiceBuilder.reset();

		// The no-argument init reads the file stored by the first init, and it needs the
		// application identity set here because no specs supply one.
		ContextBuilder.setApplicationIdentity(SldStandIn.APP_ID);
		assertTrue(SLDServiceBuilder.init());
		assertEquals(serverToken(), SLDServiceBuilder.getServiceToken().getPassword());
	}
}
