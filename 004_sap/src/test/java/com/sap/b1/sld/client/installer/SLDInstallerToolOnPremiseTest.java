package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.SldStandIn;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.sld.SldServer;
import stubs.sld.SldStore;

/**
 * The installer's SLD commands through SLDInstallerTool.main against an on-premise stand-in SLD.
 */
public class SLDInstallerToolOnPremiseTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The tool sets no socket timeouts: a stuck exchange fails the test instead of hanging the build. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	static final String SITE_PW = SldStandIn.ADMIN.getPassword();
	private static SldServer server;
	private static String addr;
	private static byte[] serverCert;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SldStandIn.start(false, null);
		addr = "localhost:" + server.httpsPort();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server.trustStore().toFile())) {
			trust.load(in, server.trustStorePassword().toCharArray());
		}
		serverCert = trust.getCertificate("sld").getEncoded();
	}

	/** A b1-local-machine.xml as the installer finds it before the service user is written. */
	static String localMachineFile(File dir) throws Exception {
		File f = new File(dir, "b1-local-machine-" + System.nanoTime() + ".xml");
		Files.write(f.toPath(), ("<b1-conf><node name=\"" + CommonString.sapManagerNodeName + "\"><node name=\"" + CommonString.sboNodeName + "\"/></node></b1-conf>")
				.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Map<String, String> run(String command, String... options) {
		String[] args = new String[options.length + 7];
		args[0] = command;
		System.arraycopy(new String[] { "-addr", "https://" + addr, "-siteusername", "B1SiteUser", "-siteuserpwd", SITE_PW }, 0,
				args, 1, 6);
		System.arraycopy(options, 0, args, 7, options.length);
		return InstallerRun.main(args);
	}

	/** What the tool prints before its map (getdblist, version). */
	private static String printed(String... args) {
		String text = InstallerRun.output(args);
		return text.substring(0, text.indexOf("ReturnValue="));
	}

	private static SldStore.Entity instance(String name) {
		for (SldStore.Entity e : server.store().list("DatabaseInstances"))
			if (e.str("Name").equals(name))
				return e;
		return null;
	}

	@Test
	public void probesTellTypeVersionAndStatus() {
		Map<String, String> type = InstallerRun.main("-sldtype", "-addr", addr);
		assertEquals("true", type.get("ReturnValue"));
		assertEquals("OP", type.get("ReturnContent"));
		assertEquals("1.0", printed("-version", "-addr", "https://" + addr).trim());
		assertEquals("true", InstallerRun.main("-sldStatus", "-addr", addr).get("ReturnValue"));
	}

	@Test
	public void certIsTheServersSamlCertificate() throws Exception {
		File cer = new File(folder.getRoot(), "idp.cer");
		Map<String, String> map = InstallerRun.main("-cert", "-addr", addr, "-dir", cer.getPath());
		assertTrue(map.get("ReturnContent"), map.get("ReturnContent").startsWith("Name=CN=localhost|Issuer=localhost|NotBefore="));
		assertArrayEquals(serverCert, Files.readAllBytes(cer.toPath()));
	}

	@Test
	public void loginChecksThePassword() {
		assertEquals("true", run("-login").get("ReturnValue"));
		Map<String, String> wrong = InstallerRun.main("-login", "-addr", addr, "-siteusername", "B1SiteUser", "-siteuserpwd", "wrong");
		assertEquals("false", wrong.get("ReturnValue"));
		assertEquals("Login failed, please confirm that the address and credential are correct and SLD is started",
				wrong.get("ErrorMessage"));
	}

	@Test
	public void dynamicKeyAndSldCertificate() {
		assertEquals("3DES", run("-dynamickey").get("ReturnContent"));
		assertEquals(Base64.getEncoder().encodeToString(serverCert), run("-sldcertificate").get("ReturnContent"));
	}

	@Test
	public void databaseInstanceIsRegisteredUpdatedAndDeleted() {
		assertEquals("true", run("-common", "-dburl", "hana1:30013", "-user", "SYSTEM", "-passwd", "db-pw").get("ReturnValue"));
		Map<String, String> twice = run("-common", "-dburl", "hana1:30013");
		assertEquals("false", twice.get("ReturnValue"));
		assertEquals(CommonString.commonAlreadyExists, twice.get("ErrorMessage"));
		assertEquals("hana1:30013", printed("-getdblist", "-addr", "https://" + addr, "-siteusername", "B1SiteUser",
				"-siteuserpwd", SITE_PW).trim());
		assertEquals("true", run("-isSUExist", "-dburl", "hana1:30013").get("ReturnValue"));

		assertEquals("true", run("-commonaddbackuppath", "-dburl", "hana1:30013", "-backupFilePath", "/backup").get("ReturnValue"));
		assertEquals("/backup", instance("hana1:30013").str("BackupFilePath"));
		assertEquals("true", run("-updateDBAttributes", "-dburl", "hana1:30013", "-b1ShrPath", "/share").get("ReturnValue"));
		assertEquals("/share", instance("hana1:30013").str("B1ShrPath"));
		assertEquals("true", run("-enablePALPermission", "-dburl", "hana1:30013").get("ReturnValue"));
		assertEquals("Y", instance("hana1:30013").str("PALPermission"));
		assertEquals("true", run("-updateDatabaseInstance", "-dburl", "hana1:30013", "-desc", "first").get("ReturnValue"));
		assertEquals("first", instance("hana1:30013").str("Description"));

		assertEquals("true", run("-deletecommon", "-dburl", "hana1:30013").get("ReturnValue"));
		assertEquals(null, instance("hana1:30013"));
		Map<String, String> gone = run("-isSUExist", "-dburl", "hana1:30013");
		assertEquals("false", gone.get("ReturnValue"));
		assertEquals("Can't find any service unit contains DB instance[hana1:30013]", gone.get("ErrorMessage"));
	}

	@Test
	public void unknownDatabaseInstanceIsReported() {
		Map<String, String> attributes = run("-updateDBAttributes", "-dburl", "nohana:1", "-b1ShrPath", "/share");
		assertEquals("false", attributes.get("ReturnValue"));
		assertEquals("The database server  does not exist", attributes.get("ErrorMessage"));
		assertEquals("Unable to retrieve DatabaseInstance", run("-updateDatabaseInstance", "-dburl", "nohana:1").get("ErrorMessage"));
	}

	@Test
	public void serviceUserIsWrittenAndLogsOn() throws Exception {
		String file = localMachineFile(folder.getRoot());
		assertEquals("true", run("-retrieveb1serviceuser", "-dir", file).get("ReturnValue"));
		B1LocalMachineParser parser = new B1LocalMachineParser();
		parser.setConfigFile(file);
		parser.doParse();
		assertEquals(server.store().list("ServiceUserBindings").iterator().next().str("Token"), parser.getServiceUserPass());
		assertEquals("true", InstallerRun.main("-login", "-addr", addr, "-serviceuser", parser.getServiceUser(), "-token",
				parser.getServiceUserPass()).get("ReturnValue"));
	}

	@Test
	public void newSitePasswordLogsOnAndOldOneNoLonger() {
		assertEquals("true", run("-resetSiteUserPassword", "-newpass", "new-pw").get("ReturnValue"));
		try {
			assertEquals("false", run("-login").get("ReturnValue"));
			assertEquals("true", InstallerRun.main("-login", "-addr", addr, "-siteusername", "B1SiteUser", "-siteuserpwd", "new-pw")
					.get("ReturnValue"));
		} finally {
			InstallerRun.main("-resetSiteUserPassword", "-addr", addr, "-siteusername", "B1SiteUser", "-siteuserpwd", "new-pw",
					"-newpass", SITE_PW);
		}
	}

	@Test
	public void centralLogFolderIsRegisteredOnce() {
		assertEquals("true", run("-centrallog", "-clogurl", "//host/logs", "-cloguser", "u", "-clogpasswd", "p").get("ReturnValue"));
		assertEquals("//host/logs", server.store().list("CentralLogFolders").iterator().next().str("RootUri"));
		Map<String, String> twice = run("-centrallog", "-clogurl", "//host/logs", "-cloguser", "u", "-clogpasswd", "p");
		assertFalse(Boolean.parseBoolean(twice.get("ReturnValue")));
		// the code maps the SLD's code 506 to this text
		assertEquals("CommonDB has been already registered in SLD", twice.get("ErrorMessage"));
	}
}
