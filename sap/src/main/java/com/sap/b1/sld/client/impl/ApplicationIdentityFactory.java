/*
 * Each call returns a new ApplicationIdentity; HostingContextListener passes the B1WebServers
 * result on to ContextBuilder.
 */
package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.client.installer.SLDInstallerTool;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.SPInfo;

/**
 * Gives the application identity a registered SP sends to the SLD. The code holds one application id,
 * the installer's, so every SP type gets that one, passed on as it is.
 */
public class ApplicationIdentityFactory {

	public static ApplicationIdentity getAppilcationIdentity(SPInfo.SPType spType) {
		return new ApplicationIdentity(SLDInstallerTool.APPID_INSTALLER);
	}
}
