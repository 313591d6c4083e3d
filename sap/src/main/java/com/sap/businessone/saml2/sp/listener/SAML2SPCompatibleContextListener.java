/*
 * Servlet context listener that initializes B1LocalMachineConfig from the servlet context when the
 * web application starts; shutdown does nothing.
 */
package com.sap.businessone.saml2.sp.listener;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SAML2SPCompatibleContextListener implements
		ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0) {
		B1LocalMachineConfig.doInit(arg0.getServletContext());
	}

}
