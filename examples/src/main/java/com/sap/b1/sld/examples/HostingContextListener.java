/*
 * Hooks the web part into SLD mode through one override. prepareCustomConfiguration stores, in the
 * static ContextBuilder, the application identity that ApplicationIdentityFactory gives for
 * B1WebServers.
 */
package com.sap.b1.sld.examples;

import com.sap.b1.sld.client.ContextBuilder;
import com.sap.b1.sld.client.impl.ApplicationIdentityFactory;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.web.SLDClientContextListener;

/**
 * A hosting application of the web part in SLD mode: its only own piece is this listener, added to the
 * web part's web.xml by a Jetty override descriptor. It sets the application id; SLDClientContextListener
 * then sets the SP specs from the SP's registration in ${catalina.home}/conf/SLD-config.xml.
 */
public class HostingContextListener extends SLDClientContextListener {

	@Override
	protected void prepareCustomConfiguration() {
		// ApplicationIdentityFactory ignores the type argument, so any SP type would store the
		// same identity here.
		ContextBuilder.setApplicationIdentity(ApplicationIdentityFactory.getAppilcationIdentity(SPInfo.SPType.B1WebServers));
	}
}
