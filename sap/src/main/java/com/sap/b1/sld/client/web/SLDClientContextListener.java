/*
 * Servlet listener base that, when the context starts, calls the subclass hook
 * prepareCustomConfiguration and then SPContextInitializer.doInit; context shutdown does nothing.
 */
package com.sap.b1.sld.client.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the SAML2 SP context from the SP info registered at the SLD.
 */
public abstract class SLDClientContextListener implements
		ServletContextListener {

	private static final Logger logger = LoggerFactory.getLogger(SLDClientContextListener.class);

	@Override
	public void contextDestroyed(ServletContextEvent event) {

	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		this.initSLDService();
	}
	
	protected abstract void prepareCustomConfiguration();

	/**
	 * The hook runs first so subclass setup is in place before doInit. Only doInit's exceptions
	 * are caught and logged, which leaves startup to continue.
	 */
	private void initSLDService(){
		this.prepareCustomConfiguration();
    	try{
    		SPContextInitializer.doInit();
    	}catch(Exception  e){
    		logger.error("SAML2 SP context initialization is failed",e);
    	}
	}
}
