/*
 * Builds one delegate X509TrustManager when constructed and forwards every client and server check
 * to it. The constructor picks the trust store, initializes a TrustManagerFactory with it and
 * keeps an X509 manager from the result. Any failure along the way leaves the delegate null.
 * Checks then go through trustManager(), which turns a missing delegate into a
 * CertificateException.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the com.sap.b1.ssl.trustStore store holds, else what the JDK's cacerts file holds;
 * both are loaded explicitly, so the JVM-wide javax.net.ssl settings play no part.
 */
class MyX509TrustManager implements X509TrustManager {

	private X509TrustManager delegate;

	MyX509TrustManager() {
		try {
			KeyStore store = DefaultKeyStoreProvider.getDefaultKeyStore();
			if (store == null) {
				// Fallback when the provider yields no store: the JDK's cacerts file under
				// java.home, loaded with a null password, which skips the store's integrity check.
				store = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream in = new FileInputStream(System.getProperty("java.home") + File.separator + "lib"
						+ File.separator + "security" + File.separator + "cacerts");
				try {
					store.load(in, null);
				} finally {
					in.close();
				}
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			// If the factory returned several X509 managers, the last one is kept.
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					delegate = (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			// no trust material: every certificate is refused
			delegate = null;
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
	}

	/**
	 * Both check methods go through here, so a failed setup surfaces as the CertificateException
	 * the interface declares instead of a NullPointerException.
	 */
	private X509TrustManager trustManager() throws CertificateException {
		if (delegate == null) {
			throw new CertificateException("No trust store could be loaded");
		}
		return delegate;
	}
}
