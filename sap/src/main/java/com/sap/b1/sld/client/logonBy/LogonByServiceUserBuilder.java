/*
 * Builder for service-user logons. create checks the SLD type and gets an OnDemand or OnPremise
 * handler from LogonByServiceUserHandler.getHandler, and the setters configure that handler.
 * getLogonHttpPost and getReponseHandler expose the handler for sending the request and reading
 * the reply.
 */
package com.sap.b1.sld.client.logonBy;

import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.logonBy.service.LogonByServiceUserHandler;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.Assert;

import org.apache.http.client.methods.HttpPost;

public class LogonByServiceUserBuilder {
	private LogonByServiceUserHandler serviceHandler;
	
	private LogonByServiceUserBuilder(SLDType sldType) {
		this.serviceHandler = LogonByServiceUserHandler.getHandler(sldType);
	}

	public static final LogonByServiceUserBuilder create(SLDType sldType) {
		Assert.notNull(sldType, "SLD type can't be NULL");
		return new LogonByServiceUserBuilder(sldType);
	}
	
	/**
	 * Set SLD Login Service URL, such as
	 * OnDemand: https://sld.example:50000/SLDServiceOD
	 * OnPremise: http://<ip address>:<port>/ControlCenter/SLDLogon/3.0/services/LogonService
	 * @param sldServiceURL
	 */
	public LogonByServiceUserBuilder setSLDServiceURL(String sldServiceURL) {
		this.serviceHandler.setSLDServiceURL(sldServiceURL);
		return this;
	}
	
	/**
	 * Set login credential
	 * @param loginCred - Username is optional for OD
	 */
	public LogonByServiceUserBuilder setLoginReqData (UserCredential loginCred) {
		// A new UserCredential is stored, so the handler holds its own object rather than the
		// caller's. Later the OnDemand handler uses only the password, as a token, while the
		// OnPremise handler needs a non-empty user name.
		this.serviceHandler.setLoginCredential(new UserCredential(loginCred.getUserName(), loginCred.getPassword()));
		return this;
	}
	
	public void build() {
		//Noop
	}

	public LogonByServiceUserHandler getReponseHandler() {
		return this.serviceHandler;
	}
	
	public HttpPost getLogonHttpPost() {
		return serviceHandler.getRequestData();
	}
}
