/*
 * Runs the installer tool's commands that need no SLD server through InstallerRun.main, which
 * hands back the printed result map with its ReturnValue, ReturnContent and ErrorMessage keys. The
 * commands covered are argument errors, text encryption and decryption, config files,
 * certificates, war schema rewriting and client-config address updates. Each test writes into its
 * own temporary folder. A class-wide folder holds the LocalProtectedStorage key, and a system
 * property set once before any test points there. Certificate tests run the JDK's keytool as a
 * child process to build a PKCS12 store first.
 */
package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.utils.XMLFileUtils;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.businessone.sld.cipher.dpapi.LinuxCipher;
import com.sap.security.nw.lps.LocalProtectedStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The installer's local jobs through SLDInstallerTool.main, as a user runs them.
 */
public class SLDInstallerToolTest {

	/**
	 * Class-wide, so every LocalProtectedStorage call in the class shares one key directory for
	 * the whole run.
	 */
	@ClassRule
	public static TemporaryFolder keys = new TemporaryFolder();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs before any test so the key file made by -unprotectedtext lands in the temporary key
	 * folder, where unprotectedTextComesBackThroughLocalProtectedStorage looks for it.
	 */
	@BeforeClass
	public static void keepLpsKeyInTempFolder() {
		System.setProperty(LocalProtectedStorage.KEY_DIR_PROPERTY, keys.getRoot().getPath());
	}

	/**
	 * Resolves a file name inside the per-test folder, so files written by one test never reach
	 * another.
	 */
	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void startWithoutArgumentOrWithUnknownCommandPrintsErrorMap() {
		// With no arguments at all the tool still returns a map rather than throwing; the expected
		// message keeps its trailing space.
		Map<String, String> none = InstallerRun.main();
		assertEquals("false", none.get("ReturnValue"));
		assertEquals("Invalid parameter ", none.get("ErrorMessage"));

		Map<String, String> unknown = InstallerRun.main("-nosuchcommand");
		assertEquals("false", unknown.get("ReturnValue"));
		assertEquals("Invalid service: -nosuchcommand", unknown.get("ErrorMessage"));
	}

	@Test
	public void missingOptionGivesErrorMap() {
		// -savepwd without -dir reports missing required parameters, while the -encrypt call below
		// names -plaintext with no value after it and gets a different message.
		Map<String, String> map = InstallerRun.main("-savepwd", "-passwd", "pw");
		assertEquals("false", map.get("ReturnValue"));
		assertEquals("Please make sure that all required parameters are completed", map.get("ErrorMessage"));
		assertEquals("Incompleted values, please make sure that each parameter has a value",
				InstallerRun.main("-encrypt", "-plaintext").get("ErrorMessage"));
	}

	@Test
	public void encryptedPlainTextDecryptsBack() {
		// Round trip: what -plaintext produces, -ciphertext turns back into the original text.
		String cipher = InstallerRun.main("-encrypt", "-plaintext", "secret text").get("ReturnContent");
		assertNotEquals("secret text", cipher);
		assertEquals("secret text", InstallerRun.main("-encrypt", "-ciphertext", cipher).get("ReturnContent"));
	}

	@Test
	public void encryptedBase64TextDecryptsToItsText() {
		String base64 = Base64.getEncoder().encodeToString("from base64".getBytes(StandardCharsets.UTF_8));
		// -base64text input is decoded before encryption, so decrypting yields the UTF-8 text and
		// not the Base64 string.
		String cipher = InstallerRun.main("-encrypt", "-base64text", base64).get("ReturnContent");
		assertEquals("from base64", InstallerRun.main("-encrypt", "-ciphertext", cipher).get("ReturnContent"));
	}

	@Test
	public void unprotectedTextComesBackThroughLocalProtectedStorage() {
		// The -unprotectedtext path creates SBOSecureStorage.key in the key folder, and
		// -ciphertext still decrypts its output.
		String protectedText = InstallerRun.main("-encrypt", "-unprotectedtext", "lps text").get("ReturnContent");
		assertTrue(new File(keys.getRoot(), "SBOSecureStorage.key").isFile());
		assertEquals("lps text", InstallerRun.main("-encrypt", "-ciphertext", protectedText).get("ReturnContent"));
	}

	@Test
	public void staticTextIsEncryptedWithTheMachineIndependentKey() throws Exception {
		String cipher = InstallerRun.main("-encrypt", "-statictext", "static text").get("ReturnContent");
		// The output is Base64 of bytes that a LinuxCipher built from the fixed phrase decrypts,
		// so reading it back needs no machine-specific key.
		assertEquals("static text", new LinuxCipher("SLDInstallerTool static key").decrypt(Base64.getDecoder().decode(cipher)));
	}

	@Test
	public void undecryptableCipherTextGivesErrorMap() {
		// A well-formed Base64 string that is no cipher text must give an error map with a
		// non-empty message; the exact text is not pinned.
		Map<String, String> map = InstallerRun.main("-encrypt", "-ciphertext", "bm90IGEgY2lwaGVyIHRleHQ=");
		assertEquals("false", map.get("ReturnValue"));
		assertTrue(map.get("ErrorMessage"), map.get("ErrorMessage").length() > 0);
	}

	@Test
	public void savedPasswordIsReadBackEncrypted() throws Exception {
		String file = path("sld.cfg");
		// Saving twice to the same file checks that the second password replaces the first.
		assertEquals("true", InstallerRun.main("-savepwd", "-passwd", "pw1", "-dir", file).get("ReturnValue"));
		assertEquals("true", InstallerRun.main("-savepwd", "-passwd", "pw2", "-dir", file).get("ReturnValue"));
		// The raw file must not contain the password in clear, while XMLFileUtils.getDOM below
		// exposes it as PlainPassword.
		assertTrue(!new String(Files.readAllBytes(new File(file).toPath())).contains("pw2"));
		Element user = (Element) XMLFileUtils.getDOM(file).getElementsByTagName("User").item(0);
		assertEquals("B1SiteUser", user.getAttribute("Username"));
		assertEquals("pw2", user.getAttribute("PlainPassword"));
	}

	@Test
	public void savedDomainUserIsReadBack() throws Exception {
		String file = path("sld.cfg");
		// The domain name, controller, user and password all go into the one -dir file.
		assertEquals("true", InstallerRun.main("-savedmnuser", "-dmnname", "CORP", "-dmncontroller", "dc1",
				"-dmnusername", "alice", "-dmnuserpwd", "pw", "-dir", file).get("ReturnValue"));
		Document doc = XMLFileUtils.getDOM(file);
		assertEquals("dc1", ((Element) doc.getElementsByTagName("Domain").item(0)).getAttribute("DomainController"));
		assertEquals("alice", ((Element) doc.getElementsByTagName("DomainUser").item(0)).getAttribute("Username"));
	}

	@Test
	public void initializedServiceUserIsReadBackByBothReaders() throws Exception {
		String init = path("sld.cfg");
		String config = path("b1-local-machine.xml");
		// Minimal local-machine file: a root node holding the sapManagerNodeName node, which
		// -initb1serviceuser fills in.
		Files.write(new File(config).toPath(),
				("<node name=\"root\"><node name=\"" + CommonString.sapManagerNodeName + "\"/></node>").getBytes(StandardCharsets.UTF_8));
		assertEquals("true", InstallerRun.main("-initb1serviceuser", "-initDir", init, "-configDir", config).get("ReturnValue"));

		Element serviceUser = (Element) XMLFileUtils.getDOM(init).getElementsByTagName("ServiceUser").item(0);
		// The generated token is expected to be 64 characters long.
		assertEquals(64, serviceUser.getAttribute("Token").length());
		// B1LocalMachineParser reads the second file on its own. It must find user "service" and
		// the same token that went into the -initDir file.
		B1LocalMachineParser parser = new B1LocalMachineParser();
		parser.setConfigFile(config);
		parser.doParse();
		assertEquals("service", parser.getServiceUser());
		assertEquals(serviceUser.getAttribute("Token"), parser.getServiceUserPass());
	}

	@Test
	public void localCertificateIsDescribed() throws Exception {
		String p12 = keyStore();
		String cer = path("idp.cer");
		// Exports the idp certificate from the generated store to a file for the -cert command to
		// read.
		assertEquals(0, new ProcessBuilder(keytool(), "-exportcert", "-alias", "idp", "-file", cer, "-keystore", p12,
				"-storepass", "changeit", "-storetype", "PKCS12").start().waitFor());
		String content = InstallerRun.main("-cert", "-addr", "local", "-dir", cer).get("ReturnContent");
		// -addr local reads the certificate from -dir. Content is pipe-separated key=value pairs,
		// starting with the subject Name and the Issuer values without attribute names.
		assertTrue(content, content.startsWith("Name=CN=localhost,O=Test|Issuer=localhost,Test|NotBefore="));
	}

	@Test
	public void pkcs12IsConvertedToX509() throws Exception {
		String p12 = keyStore();
		File cer = new File(path("out.cer"));
		// -cvrtcert takes the certificate out of the PKCS12 store, using -keypass, and writes it
		// where CertificateFactory can parse it as X.509.
		assertEquals("true", InstallerRun.main("-cvrtcert", "-p12dir", p12, "-x509dir", cer.getPath(), "-keypass", "changeit")
				.get("ReturnValue"));
		try (FileInputStream in = new FileInputStream(cer)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			assertEquals("CN=localhost,O=Test", cert.getSubjectX500Principal().getName());
		}
		// Naming an alias the store lacks makes the conversion report false.
		assertEquals("false", InstallerRun.main("-cvrtcert", "-p12dir", p12, "-x509dir", path("no.cer"), "-keypass", "changeit",
				"-keyname", "nosuchkey").get("ReturnValue"));
	}

	@Test
	public void sldWarIsRetargetedToTheSchema() throws Exception {
		// Minimal war: a schema.xml with a bracketed schema reference, and a persistence.xml with
		// a commented-out mapping-file, a target-database property and a driver property.
		File war = new File(folder.getRoot(), "sld.war");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			zip.putNextEntry(new ZipEntry("WEB-INF/classes/META-INF/schema.xml"));
			zip.write("<schema>[SLDModel.SLDData].dbo</schema>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("WEB-INF/classes/META-INF/persistence.xml"));
			zip.write(("<!--<mapping-file>META-INF/schema.xml</mapping-file>-->"
					+ "<property name=\"eclipselink.target-database\" value=\"SQLServer\"/>"
					+ "<property name=\"driver\" value=\"com.microsoft.sqlserver.jdbc.SQLServerDriver\"/>").getBytes(StandardCharsets.UTF_8));
		}
		// -zippath names the folder that holds sld.war, not the war file itself.
		assertEquals("true", InstallerRun.main("-updateschema", "-schemaname", "SLDDATA", "-zippath", folder.getRoot().getPath())
				.get("ReturnValue"));

		// On success the unpacked sld folder is removed again.
		assertTrue(!new File(folder.getRoot(), "sld").exists());
		try (ZipFile zip = new ZipFile(war)) {
			assertEquals("<schema>SLDDATA</schema>", read(zip, "WEB-INF/classes/META-INF/schema.xml"));
			// The mapping-file comment is removed, the target-database property is dropped and the
			// driver value is replaced.
			assertEquals("<mapping-file>META-INF/schema.xml</mapping-file><property name=\"driver\" value=\"com.sap.db.jdbc.Driver\"/>",
					read(zip, "WEB-INF/classes/META-INF/persistence.xml"));
		}

		// without persistence.xml none is made up; the unpacked war stays for the user
		File other = folder.newFolder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(other, "sld.war")))) {
			zip.putNextEntry(new ZipEntry("WEB-INF/classes/META-INF/schema.xml"));
			zip.write("<schema>[SLDModel.SLDData].dbo</schema>".getBytes(StandardCharsets.UTF_8));
		}
		// Without persistence.xml the command reports false, and the unpacked files stay in place
		// as the asserts below show.
		assertEquals("false", InstallerRun.main("-updateschema", "-schemaname", "SLDDATA", "-zippath", other.getPath())
				.get("ReturnValue"));
		assertTrue(new File(other, "sld/WEB-INF/classes/META-INF/schema.xml").exists());
		assertTrue(!new File(other, "sld/WEB-INF/classes/META-INF/persistence.xml").exists());
	}

	@Test
	public void sldAddressIsRewrittenInTheClientConfig() {
		// Points SLDInfoXMLHolder at the per-test folder, so updateSLDInfo writes a client config
		// there that -updateSLDInfo then rewrites.
		SLDInfoXMLHolder.setConfigFileLocation(folder.getRoot().getPath());
		Map<String, String> info = new HashMap<String, String>();
		info.put("sldSchema", "https");
		info.put("sldAddr", "oldhost");
		info.put("sldPort", "40000");
		info.put("sldServiceUser", "svc");
		info.put("sldServiceUserPassword", "test-token");
		new SLDInfoXMLHolder().updateSLDInfo(info);

		// -addr "localhost:8443" is split into sldAddr "localhost" and sldPort "8443". The scheme
		// and the stored token come through unchanged.
		assertEquals("true", InstallerRun.main("-updateSLDInfo", "-addr", "localhost:8443", "-spClientConfigPath",
				folder.getRoot().getPath()).get("ReturnValue"));
		Map<String, String> stored = new SLDInfoXMLHolder().getStoredSLDInfo();
		assertEquals("https", stored.get("sldSchema"));
		assertEquals("localhost", stored.get("sldAddr"));
		assertEquals("8443", stored.get("sldPort"));
		assertEquals("test-token", stored.get("sldServiceUserPassword"));
	}

	/**
	 * Returns the bytes of the entry's first read call, decoded as UTF-8.
	 */
	private static String read(ZipFile zip, String name) throws Exception {
		byte[] buffer = new byte[4096];
		int n = zip.getInputStream(zip.getEntry(name)).read(buffer);
		return new String(buffer, 0, n, StandardCharsets.UTF_8);
	}

	/**
	 * keytool of the JRE running the tests, so no tool on the PATH is needed.
	 */
	private static String keytool() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
	}

	/** A PKCS12 store (password changeit) holding the key pair "idp" of CN=localhost,O=Test. */
	private String keyStore() throws Exception {
		String p12 = path("idp.p12");
		// RSA 2048 key valid for 2 days. inheritIO lets keytool's output appear in the test log,
		// and exit code 0 means the store was written.
		assertEquals(0, new ProcessBuilder(keytool(), "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost,O=Test", "-validity", "2", "-keystore", p12, "-storetype", "PKCS12",
				"-storepass", "changeit").inheritIO().start().waitFor());
		return p12;
	}
}
