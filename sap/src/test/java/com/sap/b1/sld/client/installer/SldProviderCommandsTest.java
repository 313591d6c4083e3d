/*
 * Runs service-provider, licence-server, mailer and job-service commands of the installer tool
 * against the server from SldCommandTestBase and checks the SldStore afterwards. A common database
 * at DB is registered once before any test. register() wraps -doRegister and returns the new id,
 * which later commands use to update, bind, look up or unregister. Some tests also hand the tool a
 * client config file, which -doRegister writes and later commands read back.
 */
package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.model.SPInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Service-provider commands (doRegister, doUpdate, ...), licence-server, mailer and job-service commands
 * from the installer tool against the SLD stand-in.
 */
public class SldProviderCommandsTest extends SldCommandTestBase {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String DB = "localhost:30015";

	@BeforeClass
	public static void registerDatabase() {
		assertEquals("true", sld("-common", "-dburl", DB, "-user", "SYSTEM", "-passwd", "db-pw", "-backupFilePath", "/bak")
				.get("ReturnValue"));
	}

	/** doRegister with -url (and the type's options); returns the new id. */
	private static String register(SPInfo.SPType type, String url, String... more) {
		// Builds "-spType", type, "-url", url followed by any extra options, all passed on to
		// sld().
		String[] args = new String[more.length + 4];
		System.arraycopy(new String[] { "-spType", type.name(), "-url", url }, 0, args, 0, 4);
		System.arraycopy(more, 0, args, 4, more.length);
		Map<String, String> r = sld("-doRegister", args);
		assertEquals(r.toString(), "true", r.get("ReturnValue"));
		// ReturnContent has the form "id&service&word", so the id is the text before the first
		// '&'.
		String id = r.get("ReturnContent").split("&")[0];
		// Confirms the entity is stored in the set named after the type.
		assertNotNull(store().get(type.name(), id));
		return id;
	}

	@Test
	public void doRegisterEachType() {
		// Tries every type; NonManagedEntity is skipped, and PresentationServers and RSPServices
		// must be refused as unknown.
		for (SPInfo.SPType type : SPInfo.SPType.values()) {
			if (type == SPInfo.SPType.NonManagedEntity) {
				continue;
			}
			// One superset of options serves every type. The database password holds a quote and a
			// backslash, and the backup path a backslash, to test escaping.
			Map<String, String> r = sld("-doRegister", "-spType", type.name(), "-url", "https://" + type.name().toLowerCase() + ":4300",
					"-dburl", DB, "-servertype", "T1", "-b1WebServerLocation", "/opt/b1", "-stusr", "lic", "-stpwd", "lic-pw",
					"-hwkey", "H123", "-user", "SYSTEM", "-passwd", "db\"pw\\", "-backupFilePath", "C:\\bak");
			if (type == SPInfo.SPType.PresentationServers || type == SPInfo.SPType.RSPServices) {
				assertEquals("Unknown SP type: " + type, r.get("ErrorMessage"));
				continue;
			}
			assertEquals(type + " " + r, "true", r.get("ReturnValue"));
			// For example "17&service&Mailers": digits, "&service&", then a word.
			assertTrue(type + " " + r, r.get("ReturnContent").matches("\\d+&service&\\w+"));
		}
		// The quote and backslashes must reach the store exactly as given on the command line.
		assertEquals("db\"pw\\", store().list("CommonDBServices").iterator().next().str("Password"));
		assertEquals("C:\\bak", store().list("CommonDBServices").iterator().next().str("BackupFilePath"));
	}

	@Test
	public void doRegisterWritesClientConfigThenUpdateSLDInfoAndUnregisterByIt() throws Exception {
		File config = new File(tmp.getRoot(), "SLD-config.xml");
		// Passing -spClientConfigPath makes -doRegister write the new id as componentID into that
		// file.
		String id = register(SPInfo.SPType.UAPServices, "https://uap1:4300", "-spClientConfigPath", config.getPath());
		String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<componentID>" + id + "</componentID>"));

		String http = server.hostUrl(false);
		// -updateSLDInfo needs no logon, so it runs without sld() and rewrites the file's location
		// to the plain http address.
		assertEquals("true", InstallerRun.main("-updateSLDInfo", "-spClientConfigPath", config.getPath(), "-addr", http)
				.get("ReturnValue"));
		xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<location>" + http + "</location>"));

		// -doUnregister takes the id from the config file, so no -id is given.
		Map<String, String> r = sld("-doUnregister", "-spType", "UAPServices", "-spClientConfigPath", config.getPath());
		assertEquals(r.toString(), "true", r.get("ReturnValue"));
		assertNull(store().get("UAPServices", id));
	}

	@Test
	public void doUnregisterById() {
		String id = register(SPInfo.SPType.MobileServices, "https://mob1:4300");
		assertEquals("true", sld("-doUnregister", "-spType", "MobileServices", "-id", id).get("ReturnValue"));
		assertNull(store().get("MobileServices", id));
	}

	@Test
	public void doIdentityQueryAndRetrieveSPInfo() {
		String id = register(SPInfo.SPType.Mailers, "https://mail9:8090");
		// -doIdentityQuery maps a URL to its id, and -retrieveSPInfo maps an id back to its URL.
		assertEquals(id, sld("-doIdentityQuery", "-spType", "Mailers", "-url", "https://mail9:8090").get("ReturnContent"));
		assertEquals("https://mail9:8090", sld("-retrieveSPInfo", "-spType", "Mailers", "-id", id).get("ReturnContent"));
	}

	@Test
	public void doUpdateKeepsPoolSizes() {
		String id = register(SPInfo.SPType.B1WebServers, "https://web1:8443");
		// Pool sizes are placed straight into the stored MetaData as Base64 JSON, so the update
		// must keep values it did not set.
		String meta = "{\"servers\":[{\"properties\":{\"initialPoolSize\":\"5\",\"maxPoolSize\":\"50\"}}]}";
		store().get("B1WebServers", id).props.addProperty("MetaData", Base64.getEncoder().encodeToString(meta.getBytes()));

		Map<String, String> r = sld("-doUpdate", "-spType", "B1WebServers", "-id", id, "-url", "https://web2:8443",
				"-b1WebServerLocation", "/opt/b1");
		assertEquals(r.toString(), "true", r.get("ReturnValue"));
		String stored = new String(Base64.getDecoder().decode(store().get("B1WebServers", id).str("MetaData")));
		// The update puts B1WebServerLocalPath from -b1WebServerLocation first and keeps both pool
		// sizes.
		assertEquals("{\"servers\":[{\"properties\":{\"B1WebServerLocalPath\":\"/opt/b1\",\"initialPoolSize\":\"5\",\"maxPoolSize\":\"50\"}}]}",
				stored);
		assertTrue(store().get("B1WebServers", id).str("AccessURL").startsWith("https://web2:8443"));
	}

	@Test
	public void doUpdateWithoutId() {
		Map<String, String> r = sld("-doUpdate", "-spType", "Mailers", "-url", "https://mail9:8090");
		assertEquals("false", r.get("ReturnValue"));
		assertEquals("The id of SP is required for this command", r.get("ErrorMessage"));
	}

	@Test
	public void doRegisterUnknownType() {
		Map<String, String> r = sld("-doRegister", "-spType", "FaxServers", "-url", "https://fax:1");
		assertEquals("false", r.get("ReturnValue"));
		assertTrue(r.get("ErrorMessage"), r.get("ErrorMessage").contains("FaxServers"));
	}

	@Test
	public void doBindingToCommonDatabase() {
		String id = register(SPInfo.SPType.B1ServiceLayers, "https://sl1:50000");
		assertEquals("true", sld("-doBinding", "-spType", "B1ServiceLayers", "-id", id, "-dburl", DB).get("ReturnValue"));
		assertEquals(1, store().navigate(store().get("B1ServiceLayers", id), "ServiceUnit").size());
	}

	@Test
	public void getComponentList() {
		register(SPInfo.SPType.LicenseServers, "https://licl:40000");
		// ReturnValue carries the list itself, one name per line; "\nlicl" means the host appears
		// on a line after the first.
		assertTrue(sld("-getComponentList", "-spType", "LicenseServers").get("ReturnValue").contains("\nlicl"));
		// -entityType lists entities of a set; localhost comes from the DB address registered
		// above.
		assertTrue(sld("-getComponentList", "-entityType", "DatabaseInstances").get("ReturnValue").contains("\nlocalhost"));
	}

	@Test
	public void deleteB1WebServer() throws Exception {
		File config = new File(tmp.newFolder(), "SLD-config.xml");
		String id = register(SPInfo.SPType.B1WebServers, "https://web3:8443", "-spClientConfigPath", config.getPath());
		// -dispatcherConfigPath points at the config that register() wrote, which names the server
		// to delete.
		assertEquals("true", sld("-deleteB1WebServer", "-dispatcherConfigPath", config.getPath()).get("ReturnValue"));
		assertNull(store().get("B1WebServers", id));
	}

	@Test
	public void deleteLicenseServersAndMailers() {
		// Each row is set, delete command, host prefix, port. The plain command takes host:port,
		// while its od form takes the full URL.
		String[][] types = { { "LicenseServers", "deletelicenseserver", "lic", "40000" }, { "Mailers", "deletemailer", "mail", "8090" } };
		for (String[] t : types) {
			String op = register(SPInfo.SPType.valueOf(t[0]), "https://" + t[2] + "1:" + t[3]);
			String od = register(SPInfo.SPType.valueOf(t[0]), "https://" + t[2] + "2:" + t[3]);
			assertEquals("true", sld("-" + t[1], "-url", t[2] + "1:" + t[3]).get("ReturnValue"));
			assertEquals("true", sld("-" + t[1] + "od", "-url", "https://" + t[2] + "2:" + t[3]).get("ReturnValue"));
			assertNull(store().get(t[0], op));
			assertNull(store().get(t[0], od));
		}
	}

	@Test
	public void deleteMailerNotThere() {
		Map<String, String> r = sld("-deletemailer", "-url", "nomail:8090");
		assertEquals("false", r.get("ReturnValue"));
		assertEquals("The specified service did not register to the SLD", r.get("ErrorMessage"));
	}

	@Test
	public void updatejobodRegistersThenUpdates() {
		// -updatejobod registers a job service into the Mailers set and returns its id as
		// ReturnContent.
		Map<String, String> r = sld("-updatejobod", "-url", "https://jobs:8095", "-servertype", "JobService");
		assertEquals(r.toString(), "true", r.get("ReturnValue"));
		String id = r.get("ReturnContent");
		assertEquals("8095", store().get("Mailers", id).str("Port"));

		// A second call for the same host updates Port and AccessURL on the same entity and
		// returns the same id.
		r = sld("-updatejobod", "-url", "https://jobs:8096");
		assertEquals(id, r.get("ReturnContent"));
		assertEquals("8096", store().get("Mailers", id).str("Port"));
		assertEquals("https://jobs:8096", store().get("Mailers", id).str("AccessURL"));
	}
}
