/*
 * Abstract servlet context listener that, at web application startup, first runs a subclass
 * configuration hook and then initializes the SAML2 service provider context; shutdown does
 * nothing.
 */
package com.sap.b1.sld.client.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SAM2SPContextListener implements ServletContextListener {

	private static final Logger logger = LoggerFactory.getLogger(SAM2SPContextListener.class);

	@Override
	public void contextDestroyed(ServletContextEvent event) {

	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		initSLDService();
	}

	protected abstract void prepareCustomConfiguration();

	private void initSLDService() {
		prepareCustomConfiguration();
		try {
			SPContextInitializer.doInit();
		} catch (Exception e) {
			// The exception is logged and not rethrown, so contextInitialized returns normally
			// even when initialization fails.
			logger.error("SAML2 SP context initialization is failed", e);
		}
	}

}
