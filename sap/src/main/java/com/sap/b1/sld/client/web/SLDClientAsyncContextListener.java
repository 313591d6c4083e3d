/*
 * Servlet listener base that, on context start, runs the subclass's prepareCustomConfiguration and
 * then SPAsyncContextInitializer.doInit; context shutdown does nothing.
 */
package com.sap.b1.sld.client.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the SAML2 SP context from the locally stored SLD configuration.
 */
public abstract class SLDClientAsyncContextListener implements
		ServletContextListener {

	private static final Logger logger = LoggerFactory.getLogger(SLDClientAsyncContextListener.class);

	@Override
	public void contextDestroyed(ServletContextEvent event) {

	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		this.initSLDService();
	}
	
	protected abstract void prepareCustomConfiguration();

	/**
	 * Errors from doInit are logged and swallowed so startup continues. An exception from
	 * prepareCustomConfiguration lies outside the try and propagates.
	 */
	private void initSLDService(){
		this.prepareCustomConfiguration();
    	try{
    		SPAsyncContextInitializer.doInit();
    	}catch(Exception  e){
    		logger.error("SAML2 SP context initialization is failed",e);
    	}
	}
}
