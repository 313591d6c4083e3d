/*
 * Both initHttpClient overloads go through createDefaultHttpClientBuilder. That method gives each
 * client its own cookie store and a socket factory over a single SSLContext, which is built on
 * first use and then shared by every client. getSSLContext is synchronized, so concurrent first
 * calls build the context once. A failed build throws and leaves the field null, so the next call
 * tries again.
 */
package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the HttpClients of the SLD client: cookies are kept (the logon and the later requests
 * share the session), and TLS trusts the store of DefaultKeyStoreProvider, else the JDK's own
 * cacerts file, loaded explicitly so that JVM-wide key store settings do not apply. Host names are
 * checked. Both http and https URLs work, whatever the flag.
 */
public class HttpClientCustomBuilder {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientCustomBuilder.class);

	/**
	 * Cached for the JVM's lifetime; a trust store changed after the first client is built is not
	 * picked up.
	 */
	private static SSLContext sslContext;

	public static CloseableHttpClient initHttpClient(Context ctx) {
		// The scheme test ignores case, so "HTTPS" also gives true.
		return initHttpClient("https".equalsIgnoreCase(ctx.getSLDHost().getSchemeName()));
	}

	public static CloseableHttpClient initHttpClient(boolean isHttps) {
		return createDefaultHttpClientBuilder(isHttps).build();
	}

	public static HttpClientBuilder createDefaultHttpClientBuilder(boolean isHttps) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating HTTP client builder, https: " + isHttps);
		}
		// A fresh BasicCookieStore per builder means two clients never share a session, so every
		// request of one session must go through one client or one context.
		return HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore())
				.setSSLSocketFactory(new SSLConnectionSocketFactory(getSSLContext(), new DefaultHostnameVerifier()));
	}

	private static synchronized SSLContext getSSLContext() {
		if (sslContext == null) {
			try {
				KeyStore trustStore = DefaultKeyStoreProvider.getDefaultKeyStore();
				if (trustStore == null) {
					// Null from DefaultKeyStoreProvider is the only case that falls back to the
					// JDK file.
					trustStore = loadJdkCacerts();
				}
				// A null TrustStrategy trusts only certificates that chain to the store. No key
				// material is loaded, so no client certificate is offered.
				sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
			} catch (Exception e) {
				throw new SLDServiceException("Failed to set up TLS trust", e);
			}
		}
		return sslContext;
	}

	private static KeyStore loadJdkCacerts() throws Exception {
		// With java.home "/opt/jdk" this is "/opt/jdk/lib/security/cacerts".
		File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(cacerts);
		try {
			// A null password loads the entries without checking the store's integrity.
			ks.load(in, null);
		} finally {
			in.close();
		}
		return ks;
	}
}
