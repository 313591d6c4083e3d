/*
 * Runs the on-premise installer commands in this JVM against the SldServer of SldCommandTestBase,
 * whose static @BeforeClass runs before the one here. Results are checked in the printed maps, in
 * the text printed ahead of the maps, and directly in the server's store. The server is shared by
 * the class, so a test that changes the site password has to restore it before the next test logs
 * on.
 */
package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.sld.SldStore;

/**
 * The installer's SLD commands through SLDInstallerTool.main against an on-premise stand-in SLD.
 */
public class SLDInstallerToolOnPremiseTest extends SldCommandTestBase {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The tool sets no socket timeouts: a stuck exchange fails the test instead of hanging the build. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static String hostPort;
	private static byte[] serverCert;

	@BeforeClass
	public static void readServerCertificate() throws Exception {
		// hostPort has no scheme, while addr from the base class does, and each command below is
		// given the form it is tested with.
		hostPort = "localhost:" + server.httpsPort();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server.trustStore().toFile())) {
			trust.load(in, server.trustStorePassword().toCharArray());
		}
		// This takes the DER encoding of the certificate under alias sld, which -cert must write
		// byte for byte and -sldcertificate must return in Base64.
		serverCert = trust.getCertificate("sld").getEncoded();
	}

	/** A b1-local-machine.xml as the installer finds it before the service user is written. */
	static String localMachineFile(File dir) throws Exception {
		// nanoTime makes each file name distinct within the folder shared by the class.
		File f = new File(dir, "b1-local-machine-" + System.nanoTime() + ".xml");
		// The file has the two nested nodes named by CommonString and no service user yet, so the
		// retrieve command has to add one.
		Files.write(f.toPath(), ("<b1-conf><node name=\"" + CommonString.sapManagerNodeName + "\"><node name=\"" + CommonString.sboNodeName + "\"/></node></b1-conf>")
				.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** What the tool prints before its map (getdblist, version). */
	private static String printed(String... args) {
		String text = InstallerRun.output(args);
		// This keeps only the text before the map; if ReturnValue= is missing, indexOf gives -1
		// and substring throws.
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
		Map<String, String> type = InstallerRun.main("-sldtype", "-addr", hostPort);
		assertEquals("true", type.get("ReturnValue"));
		assertEquals("OP", type.get("ReturnContent"));
		assertEquals("1.0", printed("-version", "-addr", addr).trim());
		assertEquals("true", InstallerRun.main("-sldStatus", "-addr", hostPort).get("ReturnValue"));
	}

	@Test
	public void certIsTheServersSamlCertificate() throws Exception {
		File cer = new File(folder.getRoot(), "idp.cer");
		Map<String, String> map = InstallerRun.main("-cert", "-addr", hostPort, "-dir", cer.getPath());
		// The content is pipe-separated fields, and only the fixed prefix is compared because the
		// validity dates vary.
		assertTrue(map.get("ReturnContent"), map.get("ReturnContent").startsWith("Name=CN=localhost|Issuer=localhost|NotBefore="));
		assertArrayEquals(serverCert, Files.readAllBytes(cer.toPath()));
	}

	@Test
	public void loginChecksThePassword() {
		assertEquals("true", sld("-login").get("ReturnValue"));
		Map<String, String> wrong = InstallerRun.main("-login", "-addr", hostPort, "-siteusername", "B1SiteUser", "-siteuserpwd", "wrong");
		assertEquals("false", wrong.get("ReturnValue"));
		assertEquals("Login failed, please confirm that the address and credential are correct and SLD is started",
				wrong.get("ErrorMessage"));
	}

	@Test
	public void dynamicKeyAndSldCertificate() {
		assertEquals("3DES", sld("-dynamickey").get("ReturnContent"));
		assertEquals(Base64.getEncoder().encodeToString(serverCert), sld("-sldcertificate").get("ReturnContent"));
	}

	@Test
	public void databaseInstanceIsRegisteredUpdatedAndDeleted() {
		// The password holds a double quote and a backslash, so the store shows whether the tool
		// escapes them when it builds the request body.
		assertEquals("true", sld("-common", "-dburl", "hana1:30013", "-user", "SYSTEM", "-passwd", "db\"pw\\").get("ReturnValue"));
		assertEquals("db\"pw\\", instance("hana1:30013").str("Password"));
		// Registering the same URL again is refused with the tool's own message for an instance
		// that already exists.
		Map<String, String> twice = sld("-common", "-dburl", "hana1:30013");
		assertEquals("false", twice.get("ReturnValue"));
		assertEquals(CommonString.commonAlreadyExists, twice.get("ErrorMessage"));
		// -getdblist prints the instance names ahead of its map, so printed() is used here instead
		// of the parser.
		assertEquals("hana1:30013", printed("-getdblist", "-addr", addr, "-siteusername", "B1SiteUser",
				"-siteuserpwd", PWD).trim());
		assertEquals("true", sld("-isSUExist", "-dburl", "hana1:30013").get("ReturnValue"));

		assertEquals("true", sld("-commonaddbackuppath", "-dburl", "hana1:30013", "-backupFilePath", "C:\\backup").get("ReturnValue"));
		assertEquals("C:\\backup", instance("hana1:30013").str("BackupFilePath"));
		assertEquals("true", sld("-updateDBAttributes", "-dburl", "hana1:30013", "-b1ShrPath", "/share").get("ReturnValue"));
		assertEquals("/share", instance("hana1:30013").str("B1ShrPath"));
		assertEquals("true", sld("-enablePALPermission", "-dburl", "hana1:30013").get("ReturnValue"));
		assertEquals("Y", instance("hana1:30013").str("PALPermission"));
		assertEquals("true", sld("-updateDatabaseInstance", "-dburl", "hana1:30013", "-desc", "first", "-backupFilePath", "D:\\bk").get("ReturnValue"));
		assertEquals("first", instance("hana1:30013").str("Description"));
		assertEquals("D:\\bk", instance("hana1:30013").str("BackupFilePath"));

		assertEquals("true", sld("-deletecommon", "-dburl", "hana1:30013").get("ReturnValue"));
		// After deletion the store no longer holds the instance, and -isSUExist reports that no
		// service unit contains it.
		assertEquals(null, instance("hana1:30013"));
		Map<String, String> gone = sld("-isSUExist", "-dburl", "hana1:30013");
		assertEquals("false", gone.get("ReturnValue"));
		assertEquals("Can't find any service unit contains DB instance[hana1:30013]", gone.get("ErrorMessage"));
	}

	@Test
	public void unknownDatabaseInstanceIsReported() {
		Map<String, String> attributes = sld("-updateDBAttributes", "-dburl", "nohana:1", "-b1ShrPath", "/share");
		assertEquals("false", attributes.get("ReturnValue"));
		// The expected text keeps the double space exactly as the tool prints it.
		assertEquals("The database server  does not exist", attributes.get("ErrorMessage"));
		assertEquals("Unable to retrieve DatabaseInstance", sld("-updateDatabaseInstance", "-dburl", "nohana:1").get("ErrorMessage"));
	}

	@Test
	public void serviceUserIsWrittenAndLogsOn() throws Exception {
		String file = localMachineFile(folder.getRoot());
		assertEquals("true", sld("-retrieveb1serviceuser", "-dir", file).get("ReturnValue"));
		B1LocalMachineParser parser = new B1LocalMachineParser();
		parser.setConfigFile(file);
		parser.doParse();
		// The file must hold the server's plain Token and the user name service.
		assertEquals(server.store().list("ServiceUserBindings").iterator().next().str("Token"), parser.getServiceUserPass());
		assertEquals("service", parser.getServiceUser());
		assertEquals("true", InstallerRun.main("-login", "-addr", hostPort, "-serviceuser", parser.getServiceUser(), "-token",
				parser.getServiceUserPass()).get("ReturnValue"));
		// A token alone, with no -serviceuser, logs on as well.
		assertEquals("true", InstallerRun.main("-login", "-addr", hostPort, "-token", parser.getServiceUserPass()).get("ReturnValue"));
		assertEquals("false", InstallerRun.main("-login", "-addr", hostPort, "-token", "not-a-token").get("ReturnValue"));
	}

	@Test
	public void newSitePasswordLogsOnAndOldOneNoLonger() {
		// The site password is changed on the shared server; the finally block changes it back to
		// PWD so that later tests using sld() can still log on.
		assertEquals("true", sld("-resetSiteUserPassword", "-newpass", "new\"pw\\").get("ReturnValue"));
		try {
			assertEquals("false", sld("-login").get("ReturnValue"));
			assertEquals("true", InstallerRun.main("-login", "-addr", hostPort, "-siteusername", "B1SiteUser", "-siteuserpwd", "new\"pw\\")
					.get("ReturnValue"));
		} finally {
			// The restore call has to authenticate with the new password, because the old one no
			// longer works.
			InstallerRun.main("-resetSiteUserPassword", "-addr", hostPort, "-siteusername", "B1SiteUser", "-siteuserpwd", "new\"pw\\",
					"-newpass", PWD);
		}
	}

	@Test
	public void centralLogFolderIsRegisteredOnce() {
		// The password again holds a quote and a backslash, and the store must keep them exactly.
		assertEquals("true", sld("-centrallog", "-clogurl", "//host/logs", "-cloguser", "u", "-clogpasswd", "p\"w\\").get("ReturnValue"));
		assertEquals("//host/logs", server.store().list("CentralLogFolders").iterator().next().str("RootUri"));
		assertEquals("p\"w\\", server.store().list("CentralLogFolders").iterator().next().str("UserPassword"));
		// A second registration of the same root URI is refused.
		Map<String, String> twice = sld("-centrallog", "-clogurl", "//host/logs", "-cloguser", "u", "-clogpasswd", "p");
		assertFalse(Boolean.parseBoolean(twice.get("ReturnValue")));
		// the code maps the SLD's code 506 to this text
		assertEquals("CommonDB has been already registered in SLD", twice.get("ErrorMessage"));
	}
}
