package com.sap.b1.sld.common.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Checks the host name against the certificate with the platform's default host name verifier.
public class AllowAllHostNameVerifier implements HostnameVerifier {

	/**
	 * Captured once at class load; later default verifier changes do not affect it.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
