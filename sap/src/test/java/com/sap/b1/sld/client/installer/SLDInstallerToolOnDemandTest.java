/*
 * Runs the on-demand installer commands in this JVM against an on-demand SldServer started with no
 * data file and reached over HTTPS. Each command is checked both through its printed map and,
 * where it writes data, through the server's store. The server and the temporary folder are shared
 * by the whole class.
 */
package com.sap.b1.sld.client.installer;

import static com.sap.b1.sld.client.installer.SldCommandTestBase.sldAt;
import static org.junit.Assert.assertEquals;

import com.sap.b1.sld.client.SldStandIn;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.sld.SldServer;

/**
 * The installer's on-demand (…od) SLD commands through SLDInstallerTool.main against an on-demand
 * stand-in SLD.
 */
public class SLDInstallerToolOnDemandTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The tool sets no socket timeouts: a stuck exchange fails the test instead of hanging the build. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static SldServer server;
	private static String addr;

	@BeforeClass
	public static void startServer() throws Exception {
		// A null data file starts the server without the default data, so DatabaseInstances holds
		// only what these tests add.
		server = SldStandIn.start(true, null);
		// The address carries the https scheme even though the server is on-demand, because the
		// commands here use its TLS port.
		addr = "https://localhost:" + server.httpsPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void loginodChecksThePassword() {
		// -sldtype identifies the server kind without credentials and reports OD.
		assertEquals("OD", InstallerRun.main("-sldtype", "-addr", addr).get("ReturnContent"));
		assertEquals("true", sldAt(addr, "-loginod").get("ReturnValue"));
		Map<String, String> wrong = InstallerRun.main("-loginod", "-addr", addr, "-siteusername", "B1SiteUser", "-siteuserpwd", "wrong");
		assertEquals("false", wrong.get("ReturnValue"));
		assertEquals("Login failed, please confirm that the address and credential are correct and SLD is started",
				wrong.get("ErrorMessage"));
	}

	@Test
	public void serviceTokenIsWrittenAndLogsOn() throws Exception {
		// This reuses the on-premise test's file builder, and each call gets a fresh file name, so
		// the tests sharing the folder never overwrite each other.
		String file = SLDInstallerToolOnPremiseTest.localMachineFile(folder.getRoot());
		assertEquals("true", sldAt(addr, "-retrieveb1serviceuserod", "-dir", file).get("ReturnValue"));
		B1LocalMachineParser parser = new B1LocalMachineParser();
		parser.setConfigFile(file);
		parser.doParse();
		// The token written into the file is read back with the parser and must log on; an
		// arbitrary token must not.
		assertEquals("true", InstallerRun.main("-loginod", "-addr", addr, "-token", parser.getServiceUserPass()).get("ReturnValue"));
		assertEquals("false", InstallerRun.main("-loginod", "-addr", addr, "-token", "not-a-token").get("ReturnValue"));
	}

	@Test
	public void sldcertificateod() {
		// The expected content is the Value of the store's SystemInformation entry named
		// saml2_certificate.
		assertEquals(server.store().list("SystemInformation").stream().filter(e -> e.str("Name").equals("saml2_certificate"))
				.findFirst().get().str("Value"), sldAt(addr, "-sldcertificateod").get("ReturnContent"));
	}

	@Test
	public void commonaddbackuppathod() {
		// The instance is registered first, because the backup path command updates an existing
		// instance.
		assertEquals("true", sldAt(addr, "-common", "-dburl", "hana2:30013").get("ReturnValue"));
		assertEquals("true", sldAt(addr, "-commonaddbackuppathod", "-dburl", "hana2:30013", "-backupFilePath", "/od").get("ReturnValue"));
		// The first entry is this instance, because the server started with no data and no other
		// test in the class adds instances.
		assertEquals("/od", server.store().list("DatabaseInstances").iterator().next().str("BackupFilePath"));
	}
}
