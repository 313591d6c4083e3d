/*
 * Runs backup-service, xApp and analytics-service installer commands against the server started by
 * SldCommandTestBase, then checks their effect directly in its SldStore. A common database at DB
 * is registered once with -common before any test, and the xApp and analytics commands bind their
 * services to the service unit of that database. All tests share one server and store, so each
 * uses its own host names to keep its entities apart.
 */
package com.sap.b1.sld.client.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldStore;

/**
 * Backup-service, xApp and analytics-service commands of the installer tool against the SLD stand-in.
 */
public class SldBackupXAppCommandsTest extends SldCommandTestBase {

	/**
	 * Database address registered once and passed as -dburl to every binding command.
	 */
	private static final String DB = "localhost:30016";

	@BeforeClass
	public static void registerDatabase() {
		// JUnit runs the superclass's startServer before this, so the server is up. -common
		// registers the database with its user, password and backup path.
		assertEquals("true", sld("-common", "-dburl", DB, "-user", "SYSTEM", "-passwd", "db-pw", "-backupFilePath", "/bak")
				.get("ReturnValue"));
	}

	/**
	 * First entity in ServiceUnits; the tests treat it as the unit made for DB.
	 */
	private static SldStore.Entity unit() {
		return store().list("ServiceUnits").iterator().next();
	}

	/**
	 * Returns the single entity whose prop equals value, or null if none does. It fails if two
	 * match, so a command that registers again instead of updating is caught.
	 */
	private static SldStore.Entity only(String set, String prop, String value) {
		SldStore.Entity found = null;
		for (SldStore.Entity e : store().list(set)) {
			if (value.equals(e.str(prop))) {
				assertNull("two with " + value, found);
				found = e;
			}
		}
		return found;
	}

	@Test
	public void backupServiceRegisteredFoundUpdatedListedDeleted() {
		// The host part of -dburl, bk1, becomes the service's Name, which only() looks up below.
		assertEquals("true", sld("-backupservice", "-dburl", "bk1:9001", "-url", "http://bk1:9001/backup", "-desc", "d1")
				.get("ReturnValue"));
		assertEquals("true", sld("-isbackupservice", "-dburl", "bk1:9001").get("ReturnValue"));
		// The update finds the service by -dburl and changes URL and description in place.
		assertEquals("true", sld("-updatebackupservice", "-dburl", "bk1:9001", "-url", "http://bk1:9001/b2", "-desc", "d2")
				.get("ReturnValue"));
		SldStore.Entity e = only("BackupServices", "Name", "bk1");
		assertEquals("d2", e.str("Description"));
		assertTrue(sld("-retrievebackupservices").get("ReturnContent").contains("http://bk1:9001/b2"));
		assertEquals("true", sld("-deletebackupservices", "-url", "http://bk1:9001/b2").get("ReturnValue"));
		// Deleting by URL removes the entity that was registered by dburl.
		assertNull(store().get("BackupServices", e.id));
		// Once deleted, the lookup answers with an error message instead of true.
		assertEquals("Can not retreive BackupService", sld("-isbackupservice", "-dburl", "bk1:9001").get("ErrorMessage"));
	}

	@Test
	public void backupServiceOD() {
		// The od variants register and delete by URL just like the plain commands.
		assertEquals("true", sld("-backupserviceod", "-dburl", "bk2:9002", "-url", "http://bk2:9002").get("ReturnValue"));
		SldStore.Entity e = only("BackupServices", "Name", "bk2");
		assertEquals("true", sld("-deletebackupservicesod", "-url", "http://bk2:9002").get("ReturnValue"));
		assertNull(store().get("BackupServices", e.id));
	}

	@Test
	public void deleteBackupServiceNotThere() {
		Map<String, String> r = sld("-deletebackupservices", "-url", "http://none:1");
		assertEquals("false", r.get("ReturnValue"));
		assertEquals("Backup Service http://none:1 not found", r.get("ErrorMessage"));
	}

	@Test
	public void fxappRegistersThenUpdatesAndBinds() {
		// The first -fxapp for host xa1 creates the entity; its Link is the -url as given.
		assertEquals("true", sld("-fxapp", "-url", "http://xa1:8000", "-dburl", DB).get("ReturnValue"));
		SldStore.Entity e = only("XAppServices", "Name", "xa1");
		assertEquals("http://xa1:8000", e.str("Link"));
		// A second -fxapp with the same host updates the same entity's Link instead of adding one;
		// only() would fail on a duplicate.
		assertEquals("true", sld("-fxapp", "-url", "http://xa1:8001/x", "-dburl", DB).get("ReturnValue"));
		assertEquals("http://xa1:8001/x", e.str("Link"));
		// -fxapp also binds the service to DB's unit under the XAppService link.
		assertSame(e, store().navigate(unit(), "XAppService").get(0));
	}

	@Test
	public void bindXAppAndRetrieve() {
		sld("-fxapp", "-url", "http://xa2:8000", "-dburl", DB);
		// Dropping the link from the store first makes the -bind command below the only thing that
		// can restore it.
		unit().links.remove("XAppService");
		assertEquals("true", sld("-bind", "-bindtype", "xapp", "-url", "http://xa2:8000", "-dburl", DB).get("ReturnValue"));
		assertSame(only("XAppServices", "Name", "xa2"), store().navigate(unit(), "XAppService").get(0));
		assertTrue(sld("-retrievexapp").get("ReturnContent").startsWith("http://"));
	}

	@Test
	public void delxappByUrlAndAll() {
		sld("-fxapp", "-url", "http://xa3:8000", "-dburl", DB);
		sld("-fxapp", "-url", "http://xa4:8000", "-dburl", DB);
		assertEquals("true", sld("-delxapp", "-url", "http://xa3:8000").get("ReturnValue"));
		assertNull(only("XAppServices", "Name", "xa3"));
		assertTrue(only("XAppServices", "Name", "xa4") != null);
		// -delxapp without -url deletes every xApp service.
		assertEquals("true", sld("-delxapp").get("ReturnValue"));
		assertTrue(store().list("XAppServices").isEmpty());
	}

	@Test
	public void fb1aRegistersThenUpdatesAndBinds() {
		Map<String, String> r = sld("-fb1a", "-url", "https://an1:4300", "-dburl", DB);
		SldStore.Entity e = only("AnalyticsServices", "Name", "an1");
		// ReturnContent wraps the new entity's id as "[REGISTER_ID:${id}]".
		assertEquals("[REGISTER_ID:${" + e.id + "}]", r.get("ReturnContent"));
		// Registering the same host again returns the same id and updates AccessURL to the new
		// port.
		r = sld("-fb1a", "-url", "https://an1:4301", "-dburl", DB);
		assertEquals("[REGISTER_ID:${" + e.id + "}]", r.get("ReturnContent"));
		assertEquals("https://an1:4301", e.str("AccessURL"));
		assertSame(e, store().navigate(unit(), "AnalyticsService").get(0));
	}

	@Test
	public void bindUpdateDeleteB1A() {
		sld("-fb1a", "-url", "https://an2:4300", "-dburl", DB);
		SldStore.Entity e = only("AnalyticsServices", "Name", "an2");
		unit().links.remove("AnalyticsService");
		assertEquals("true", sld("-bind", "-bindtype", "b1a", "-url", "https://an2:4300", "-dburl", DB).get("ReturnValue"));
		assertSame(e, store().navigate(unit(), "AnalyticsService").get(0));
		// -updateb1a finds the service by -id and replaces its AccessURL with -newurl.
		sld("-updateb1a", "-id", e.id, "-newurl", "https://an3:4300");
		assertEquals("https://an3:4300", e.str("AccessURL"));
		sld("-deleteb1a", "-id", e.id);
		assertNull(store().get("AnalyticsServices", e.id));
	}

	@Test
	public void updateb1aIdNotRegistered() {
		sld("-fb1a", "-url", "https://an4:4300", "-dburl", DB);
		// Id 999 matches nothing registered, so the update is refused.
		Map<String, String> r = sld("-updateb1a", "-id", "999", "-newurl", "https://an5:4300");
		assertEquals("false", r.get("ReturnValue"));
		assertEquals("The specified service did not register to the SLD", r.get("ErrorMessage"));
	}

	@Test
	public void fb1aUnknownDatabase() {
		// A -dburl with no registered common database is refused before any service is created.
		Map<String, String> r = sld("-fb1a", "-url", "https://an6:4300", "-dburl", "nodb:1");
		assertEquals("false", r.get("ReturnValue"));
		assertEquals("CommonDB doesn't exist", r.get("ErrorMessage"));
	}
}
