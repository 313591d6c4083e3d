/*
 * Starts an SldServer for a test class and builds the specs that tests pass to SLDServiceBuilder.
 * The overloads narrow to one method, which sets the options, starts the server and then publishes
 * the server's trust store through JVM-wide system properties. Because those properties are
 * global, each start overwrites what the previous one set.
 */
package com.sap.b1.sld.client;

import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.UserCredential;

import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.sld.SldServer;

/**
 * Starts the SLD stand-in for one test class, on free ports, with the data file of stubs/ (or another), and
 * points the client's trust setting at its certificate (before any client class reads it).
 */
public final class SldStandIn {

	public static final UserCredential ADMIN = new UserCredential("B1SiteUser", "test-admin-pw");
	public static final ApplicationIdentity APP_ID = new ApplicationIdentity("54455354415050");

	public static SldServer start(boolean onDemand) throws Exception {
		// The relative path is resolved against the working directory, so these tests expect to
		// run from the module directory next to stubs.
		return start(onDemand, Paths.get("../stubs/sld-data.json"));
	}

	/** The same with another data file, or none when it is null. */
	public static SldServer start(boolean onDemand, Path dataFile) throws Exception {
		return start(onDemand, dataFile, ADMIN.getPassword());
	}

	/** The same with another administrator's password. */
	public static SldServer start(boolean onDemand, Path dataFile, String adminPassword) throws Exception {
		SldServer.Options o = new SldServer.Options();
		// Port 0 lets the system pick free ports; tests then ask the server for httpsPort or
		// hostUrl instead of assuming a number.
		o.httpPort = 0;
		o.httpsPort = 0;
		o.onDemand = onDemand;
		o.adminPassword = adminPassword;
		o.dataFile = dataFile;
		o.workDir = Paths.get("target/sld-work");
		SldServer sld = SldServer.start(o);
		// The properties are set only after the server is up, because its trust store and password
		// exist only once it has started.
		System.setProperty("com.sap.b1.ssl.trustStore", sld.trustStore().toString());
		System.setProperty("com.sap.b1.ssl.trustStorePassword", sld.trustStorePassword());
		return sld;
	}

	/** Specs as a calling program fills them: SLD host, APPID, admin credential, no persistence. */
	public static SLDServiceSpecs specs(SldServer sld, boolean tls) {
		SLDServiceSpecs specs = new SLDServiceSpecs();
		specs.setSLDHost(sld.hostUrl(tls));
		specs.setAppIdentityEntry(APP_ID);
		specs.setAdminUserCredential(ADMIN);
		// Persistence is skipped by default, so a test writes config files only when it turns this
		// flag off itself.
		specs.setSkipPersistent(true);
		return specs;
	}
}
