/*
 * Configures the SAML2 SP manager from live SLD data. It initialises SLDServiceBuilder if needed
 * and asks the SLD service for the registered SP info. It then passes the SLD location URI, the SP
 * type name, the identity and the service token credentials to SAML2SPManager.setSPSpecs.
 */
package com.sap.b1.sld.client.web;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPContextInitializer {
	
	private static final Logger logger = LoggerFactory.getLogger(SPContextInitializer.class);

	public static final void doInit(){
    	
    	// The check stops init from running again when the builder is already set up.
    	if( !SLDServiceBuilder.isInitialized() ){
    		SLDServiceBuilder.init();
    	}
		SPInfo spInfo = SLDServiceBuilder.getSLDService().getRegisteredSPInfo();
		if( logger.isDebugEnabled() ){
			logger.debug("The SP infor retrieved from IDP: "+spInfo);
		}
		HostInfo hostInfo = SLDServiceBuilder.getSLDLocation();
		if( logger.isDebugEnabled() ){
			logger.debug("SLD location: "+hostInfo.toURI());
		}
		SAML2SPManager.setSPSpecs(hostInfo.toURI(),
									spInfo.getSPType().name(),
									spInfo.getIdentity(), 
									SLDServiceBuilder.getServiceToken().getUserName(), SLDServiceBuilder.getServiceToken().getPassword());
	}
}
