/*
 * Hostname check that hands every host to the platform's default HttpsURLConnection verifier,
 * captured once when the class is initialized, and rejects all hosts when no default is available.
 */
package com.sap.b1.sld.client.installer.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof MyHostnameVerifier) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
