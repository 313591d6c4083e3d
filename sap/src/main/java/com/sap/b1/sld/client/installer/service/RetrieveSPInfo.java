/*
 * Looks up the access URL of a registered service provider in the SLD. parseParams reads the
 * provider type from paramData. processService then resets and reconfigures the shared
 * SLDServiceBuilder with the admin credentials, component ID and that type before asking it for
 * the registered SP info.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.ApplicationIdentity;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;

@Service(name="retrieveSPInfo")
public class RetrieveSPInfo extends BaseSLDService {

	private SPInfo.SPType spType;

    @Override
	public void parseParams(String[] params) throws Exception{
		// The raw params array is ignored and only the parsed paramData map is read. An unknown
		// type name makes valueOf throw IllegalArgumentException.
		String strSPType = paramData.get("-spType");

        if((strSPType == null)){
			throw new RuntimeException("Please make sure that all required parameters are completed");
		}
		this.spType = SPInfo.SPType.valueOf(strSPType);
	}

	@Override
	public boolean processService() throws Exception {

		// The builder holds static state, so it is reset before init to drop any earlier
		// configuration.
		SLDServiceBuilder.reset();

		SLDServiceSpecs sldConfig = new SLDServiceSpecs();
		sldConfig.setAppIdentityEntry(new ApplicationIdentity(APPID));
		sldConfig.setSLDHost(sldRootURL);
		sldConfig.setSPType(spType);
		sldConfig.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
		sldConfig.setSkipPersistent(true);
		sldConfig.setPerformRegisterValidation(false);
		sldConfig.setSPIdentity(componentID);

		SLDServiceBuilder.init(sldConfig);
		SPInfo spObj = SLDServiceBuilder.getSLDService().getRegisteredSPInfo();

		// A null result means no registered provider matches componentID. This is reported as an
		// error message and false, not as an exception.
		if(spObj == null) {
			setErrorMessage(CommonString.invalidComponentID);
			return false;
		}

		setReturnContent(spObj.getAccessURL());
		return true;
	}

}
