/*
 * Walks the SLD client library's lifecycle by calling SLDServiceBuilder.init twice on the same
 * mutable specs. The first init, with only admin credentials, is used to register a B1WebServers
 * SP and get its id. The second init sets that id as SP identity, so the SLDService fetched after
 * it works for that SP: binding, tenant listing, the access check and a raw OData GET. No step
 * catches exceptions, so a failure after registration ends the run before
 * deleteRegisteredSPServer.
 */
package com.sap.b1.sld.examples;

import com.sap.b1.sld.client.SLDService;
import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.SPInfo.SPType;
import com.sap.b1.sld.client.model.SPInfoBeanFactory;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.GetTenantsWithCompanyDBResponse.TenantsInfo;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Uses the SLD client library as a calling program does: init from specs with the administrator's
 * credential, register a web server SP, bind it to the service unit of a database instance, list the
 * tenants, ask whether a user may reach a company, one raw OData call, delete the SP.
 * <p>
 * Arguments: SLD URL (scheme://host:port), admin user, admin password, then optionally database
 * instance, company database, user ID and company user (defaults fit stubs/sld-data.json). For HTTPS,
 * the JVM needs {@code com.sap.b1.ssl.trustStore} and {@code com.sap.b1.ssl.trustStorePassword}.
 */
public class SldClientExample {

	public static void main(String[] args) throws Exception {
		String sldUrl = args[0];
		String db = args.length > 3 ? args[3] : "localhost:30013";
		String company = args.length > 4 ? args[4] : "DEMO_US";
		// A non-numeric fifth argument makes parseInt throw NumberFormatException before anything
		// is sent.
		int userId = args.length > 5 ? Integer.parseInt(args[5]) : 1;
		String companyUser = args.length > 6 ? args[6] : "manager";

		SLDServiceSpecs specs = new SLDServiceSpecs();
		specs.setSLDHost(sldUrl);
		specs.setAppIdentityEntry(new ApplicationIdentity("4558414D504C45"));
		specs.setAdminUserCredential(new UserCredential(args[1], args[2]));
		specs.setSkipPersistent(true);
		specs.setSPType(SPType.B1WebServers);
		// getServiceToken on the next line reads state that this init established.
		SLDServiceBuilder.init(specs);
		System.out.println("Service user: " + SLDServiceBuilder.getServiceToken().getUserName());

		SPInfo sp = SPInfoBeanFactory.getSPInfo(SPType.B1WebServers);
		sp.setAccessURL("https://localhost:40443");
		// The returned id is printed in the entity form B1WebServers(id) and is used below as the
		// SP identity.
		String id = SLDServiceBuilder.getSLDService().doSPRegistration(sp);
		System.out.println("Registered " + sp.getAccessURL() + " as B1WebServers(" + id + ")");

		// From now on the library works for the registered SP.
		specs.setSPIdentity(id);
		specs.setPerformRegisterValidation(true);
		// init runs again because the specs changed after the first call; the SLDService is
		// fetched only after this second init.
		SLDServiceBuilder.init(specs);
		SLDService sld = SLDServiceBuilder.getSLDService();
		// db is the database instance as host:port, for example the default "localhost:30013".
		sld.doServiceUnitBinding(db, sp);
		System.out.println("Bound to the service unit of " + db);

		// getD().getResults() follows the OData verbose JSON layout, where the entity list sits
		// under "d" and then "results".
		for (TenantsInfo t : sld.getTenantsWithCompanyDatabase().getD().getResults())
			System.out.println("Tenant " + t.getID() + ": " + t.getCompanyDatabase().getName() + " ("
					+ t.getCompanyDatabase().getCompanyName() + ")");
		System.out.println("User " + userId + " (" + companyUser + ") may access " + company + ": "
				+ sld.canUserAccessCompany(userId, db, company, companyUser));

		CloseableHttpResponse res = sld.doService(new HttpGet(sldUrl + "/sld/sld0100.svc/ServiceUnits"));
		try {
			System.out.println("GET ServiceUnits: " + res.getStatusLine().getStatusCode() + " " + EntityUtils.toString(res.getEntity()));
		} finally {
			// Closing in finally releases the response even when reading the body throws.
			res.close();
		}

		sld.deleteRegisteredSPServer();
		System.out.println("Deleted B1WebServers(" + id + ")");
	}
}
