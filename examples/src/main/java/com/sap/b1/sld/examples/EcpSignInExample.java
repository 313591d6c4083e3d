/*
 * Signs in at the service provider in two steps. impersonateLoginSession returns an SLD session
 * string, and loginSPwithSAML turns that string into an HttpClientContext. If either step returns
 * null, the run stops with a message. The protected page is then fetched by a new client from
 * HttpClientCustomBuilder, and the signed-in state comes only from the context passed to execute.
 */
package com.sap.b1.sld.examples;

import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.common.utils.SAMLSPBackendHelper;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Signs a backend client in at a service provider through ECP, as a backend program does with
 * SAMLSPBackendHelper: an SLD session of the service user that impersonates a company user, then the ECP
 * exchange between the SP and the IdP. Prints the status and body of the protected page in the signed-in
 * context.
 * <p>
 * Arguments: SLD service URL (scheme://host:port/sld/sld0100.svc), service user, its token, database
 * server, company database, company user, protected URL of the web part. For HTTPS, the JVM needs
 * {@code com.sap.b1.ssl.trustStore} and {@code com.sap.b1.ssl.trustStorePassword}.
 */
public class EcpSignInExample {

	public static void main(String[] args) throws Exception {
		SAMLSPBackendHelper helper = new SAMLSPBackendHelper();
		// Arguments 0 to 5 go in order: service URL, service user, its token, database server,
		// company database, company user.
		String sldSession = helper.impersonateLoginSession(args[0], args[1], args[2], args[3], args[4], args[5]);
		if (sldSession == null) {
			System.out.println("The SLD refused the logon");
			return;
		}
		String page = args[6];
		HttpClientContext context = helper.loginSPwithSAML(page, sldSession);
		if (context == null) {
			// Prints the impersonated identity as server##company##user, for example
			// "db:30013##DEMO_US##manager".
			System.out.println("No signed-in context for " + args[3] + "##" + args[4] + "##" + args[5]);
			return;
		}
		try (CloseableHttpClient client = HttpClientCustomBuilder.initHttpClient(page.toLowerCase().startsWith("https"));
				CloseableHttpResponse response = client.execute(new HttpGet(page), context)) {
			System.out.println("Status: " + response.getStatusLine().getStatusCode());
			// EntityUtils reads the whole body with the charset from the response's Content-Type,
			// or ISO-8859-1 when none is given.
			System.out.println(EntityUtils.toString(response.getEntity()));
		}
	}
}
