/*
 * Runs LicenseServiceExample.callAll against a LicenseServerStandIn on a free port, once for XML
 * and once for JSON. For each pass it checks the requests the server recorded (method, path,
 * Content-Type, Accept and body fields) and the answers callAll returned, both in call order.
 * received is cleared before each pass so the JSON pass sees only its own requests.
 */
package com.sap.b1.sld.examples;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;

import org.junit.Test;

import stubs.license.LicenseServerStandIn;

public class LicenseServiceExampleTest {

	@Test
	public void everyOperationReachesTheStandInAndComesBackRefused() throws Exception {
		LicenseServerStandIn standIn = new LicenseServerStandIn();
		// Port 0 lets the system pick a free port; start returns the port it actually bound.
		String base = "http://localhost:" + standIn.start(0) + "/";
		Client client = ClientBuilder.newClient();
		try {
			for (MediaType type : Arrays.asList(MediaType.APPLICATION_XML_TYPE, MediaType.APPLICATION_JSON_TYPE)) {
				standIn.received.clear();
				Map<String, String> answers = LicenseServiceExample.callAll(LicenseServiceExample.connect(client, base, type));

				// For XML, a POST entry reads "POST /X type=application/xml accept=application/xml
				// " followed by the body fields. A GET has no body, so it records only Accept.
				String post = " type=" + type + " accept=" + type + " ", get = " accept=" + type;
				assertEquals(Arrays.asList(
						"POST /IsUserLicensed" + post + "wstrUser=manager wstrModule=ExampleModule wstrInstallNo=0000000000",
						"GET /GetHardwareKey" + get,
						"GET /GetInstallationNumberList" + get,
						"POST /GetSystemNumber" + post + "sInstallNo=0000000000",
						"POST /GetLicenseInfo" + post + "wstrModule=ExampleModule wstrInstallNo=0000000000",
						"GET /GetLoggedInUsers" + get,
						"GET /StartLogging" + get,
						"GET /StopLogging" + get,
						"POST /GetLicenseNum" + post + "wstrKey=ExampleModule wstrInstallNo=0000000000",
						"GET /GetLogFileName" + get,
						"GET /GetIsLogging" + get,
						"POST /LoadLicenseFile" + post + "NewLicenseFile=not a licence file",
						"GET /ResetAllLicenses" + get,
						"GET /GetVersion" + get), standIn.received);

				// GetHardwareKey and LoadLicenseFile are expected to come back as HTTP 401, which
				// the client throws as NotAuthorizedException; every other operation returns a
				// body with ReturnCode=-1.
				String refused = "ReturnCode=-1", unauthorized = "refused: NotAuthorizedException HTTP 401 Unauthorized";
				// StartLogging, StopLogging and ResetAllLicenses results carry only ReturnCode, so
				// their answer is just the refused string.
				assertEquals(Arrays.asList(
						"IsUserLicensed=false " + refused,
						unauthorized,
						"pInstNum=null " + refused,
						"pSysNum=null " + refused,
						"lNum=0 lAvailable=0 lStart=0 lEnd=0 " + refused,
						"wbstrLogUsers=null " + refused,
						refused,
						refused,
						"plNum=0 " + refused,
						"wstrLogFileName=null " + refused,
						"IsLogging=false " + refused,
						unauthorized,
						refused,
						"sVersion=null " + refused), Arrays.asList(answers.values().toArray()));
			}
		} finally {
			// Both are released in finally so a failed assertion still frees the port and the
			// client.
			client.close();
			standIn.stop();
		}
	}
}
