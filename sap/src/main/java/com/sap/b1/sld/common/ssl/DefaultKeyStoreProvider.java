/*
 * Loads a PKCS12 key store once, when the class is initialised, from a path and password each read
 * from a system property or else an environment variable. It hands out that single instance, which
 * is null when either setting is missing or loading fails.
 */
package com.sap.b1.sld.common.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultKeyStoreProvider {

	private static final Logger logger = LoggerFactory.getLogger(DefaultKeyStoreProvider.class);

	private static String pathTob1TrustStore = getConfigValueFromSystem("com.sap.b1.ssl.trustStore");
	private static String b1TrustStorePassword = getConfigValueFromSystem("com.sap.b1.ssl.trustStorePassword");
	/**
	 * This field must stay after the two settings above. Static fields initialise in textual
	 * order, so moving it up would load with both still null.
	 */
	private static KeyStore ks = loadDefaultKeyStore();

	public static KeyStore getDefaultKeyStore() {
		return ks;
	}

	private static String getConfigValueFromSystem(String name) {
		String value = System.getProperty(name);

		if (value == null) {
			value = System.getenv(name);
		}

		return value;
	}

	private static KeyStore loadDefaultKeyStore() {
		if (!hasTrustStoreProvided()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			fis = new FileInputStream(pathTob1TrustStore);
			ks.load(fis, b1TrustStorePassword.toCharArray());
			return ks;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private static boolean hasTrustStoreProvided() {
		if (pathTob1TrustStore == null || b1TrustStorePassword == null) {
			return false;
		}
		return true;
	}
}
