/*
 * Common base for the two service-user handlers. It keeps the credential as a UserCredential
 * instead of the base class's map, sends response handling to the subclass's loginByServiceUser,
 * and picks the subclass by SLD type.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.UserCredential;

import java.io.InputStream;

public abstract class LogonByServiceUserHandler extends LogonByBaseHandler {
	protected UserCredential loginCred;
	
	@Override
	public Boolean proccessResponse(InputStream respStream) {
		return loginByServiceUser(respStream);
	}

	protected abstract boolean loginByServiceUser(InputStream respStream);
	
	public static LogonByServiceUserHandler getHandler(SLDType sldType) {
		if (sldType == SLDType.OnDemand) {
			return new LogonByServiceUserODHandler();
		}
		if (sldType == SLDType.OnPremise) {
			return new LogonByServiceUserOPHandler();
		}
		
		// A null type, or any other value, falls through to this exception.
		throw new SLDServiceException("Unknow SLD type: " + sldType);
	}

	public void setLoginCredential(UserCredential loginCred) {
		this.loginCred = loginCred;
	}

}
