/*
 * Configures the SAML2 SP manager from SLD settings stored locally through SLDInfoXMLHolder,
 * without asking the SLD. It builds the SLD URI from the stored scheme, host and port. It passes
 * that URI along with the stored SP type, identity, and service user name and password.
 */
package com.sap.b1.sld.client.web;

import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.configuration.SAML2SPManager;

import java.util.Map;

public class SPAsyncContextInitializer {

	public static final void doInit(){
		
		SLDInfoXMLHolder sldInfoHolder = new SLDInfoXMLHolder();
		Map<String,String> sldData = sldInfoHolder.getStoredSLDInfo();
		// Fails when nothing is stored. Of the looked-up values only the host is checked; the
		// others are passed on as the map returns them.
		if( sldData == null || sldData.isEmpty() )
			throw new SLDServiceException("Can't read stored SLD configuration data");
		
		String schema = sldData.get(SLDInfoHolder.LAB_SLD_SCHEMA);
		String port = sldData.get(SLDInfoHolder.LAB_SLD_PORT);
		String host = sldData.get(SLDInfoHolder.LAB_SLD_ADDRES);
    	
		if( StringUtils.isEmpty(host) ){
			throw new SLDServiceException("Stored host info of SLD is Null");
		}
		SAML2SPManager.setSPSpecs(new HostInfo(host,StringUtils.parseInt(port),schema).toURI(),
									sldData.get(SLDInfoHolder.LAB_SLD_SP_TYPE),
									sldData.get(SLDInfoHolder.LAB_SLD_SP_IDENTITY),
									sldData.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_NAME),
									sldData.get(SLDInfoHolder.LAB_SLD_SERVICE_USER_PASSWORD)
									);
	}
}
