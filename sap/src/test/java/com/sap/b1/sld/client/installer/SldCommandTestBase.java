/*
 * Gives the installer test classes one SLD server per class and a helper that appends the logon
 * options to each command. JUnit runs startServer before a subclass's own @BeforeClass, so
 * subclasses can already issue commands there. stopServer ends the server after the class.
 */
package com.sap.b1.sld.client.installer;

import com.sap.b1.sld.client.SldStandIn;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.sld.SldServer;
import stubs.sld.SldStore;

/**
 * Starts one SLD stand-in (on premise, admin B1SiteUser with a test password) for a test class and runs
 * installer commands through SLDInstallerTool.main (InstallerRun), reading back the printed result map.
 */
public abstract class SldCommandTestBase {

	/**
	 * The admin password from SldStandIn, sent with every command as -siteuserpwd.
	 */
	protected static final String PWD = SldStandIn.ADMIN.getPassword();
	protected static SldServer server;
	protected static String addr;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SldStandIn.start(false, null);
		addr = server.hostUrl(true);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	protected static SldStore store() {
		return server.store();
	}

	/** Runs one command with the logon options added; returns the printed map. */
	protected static Map<String, String> sld(String command, String... options) {
		return sldAt(addr, command, options);
	}

	/** The same against the SLD at the given address. */
	static Map<String, String> sldAt(String address, String command, String... options) {
		// Seven slots: the command, the options, then the six logon strings. For example,
		// sld("-delxapp") gives "-delxapp", "-addr", addr, "-siteusername", "B1SiteUser",
		// "-siteuserpwd", PWD.
		String[] args = new String[options.length + 7];
		args[0] = command;
		System.arraycopy(options, 0, args, 1, options.length);
		String[] logon = { "-addr", address, "-siteusername", "B1SiteUser", "-siteuserpwd", PWD };
		System.arraycopy(logon, 0, args, options.length + 1, logon.length);
		return InstallerRun.main(args);
	}
}
