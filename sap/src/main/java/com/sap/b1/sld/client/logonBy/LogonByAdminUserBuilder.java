/*
 * Fluent builder that prepares an administrator logon. The SLD type picks a handler from
 * LogonByServiceFactory, and the setters pass the service URL and the credentials to that handler.
 * getLogonHttpPost and getReponseHandler then give the caller the request side and the response
 * side of that same handler. Calls go in the order create, setSLDServiceURL, setLoginReqData, then
 * getLogonHttpPost.
 */
package com.sap.b1.sld.client.logonBy;

import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.logonBy.service.LogonByBaseHandler;
import com.sap.b1.sld.client.logonBy.service.LogonByNamedUserHandler;
import com.sap.b1.sld.client.logonBy.service.LogonByServiceFactory;
import com.sap.b1.sld.client.logonBy.service.LogonBySystemUserHandler;
import com.sap.b1.sld.client.model.UserCredential;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

public class LogonByAdminUserBuilder {
	private LogonByBaseHandler serviceHandler;
	
	private LogonByAdminUserBuilder(SLDType sldType) {
		// OnDemand uses the system-user handler and OnPremise the named-user handler. The factory
		// builds a new instance on each call, so two builders never share a handler.
		if (sldType == SLDType.OnDemand) {
			this.serviceHandler = (LogonByBaseHandler) LogonByServiceFactory.getInstance(LogonBySystemUserHandler.COMMAND_NAME);
		}
		if (sldType == SLDType.OnPremise) {
			this.serviceHandler = (LogonByBaseHandler)LogonByServiceFactory.getInstance(LogonByNamedUserHandler.COMMAND_NAME);
		}
	}

	public static final LogonByAdminUserBuilder create(SLDType sldType) {
		return new LogonByAdminUserBuilder(sldType);
	}
	
	/**
	 * Set SLD Login Service URL, such as
	 * OnDemand: https://sld.example:50000/SLDServiceOD
	 * OnPremise: http://<ip address>:<port>/ControlCenter/SLDLogon/3.0/services/LogonService
	 * @param sldServiceURL
	 */
	public LogonByAdminUserBuilder setSLDServiceURL(String sldServiceURL) {
		this.serviceHandler.setSLDServiceURL(sldServiceURL);
		return this;
	}
	
	/**
	 * Set login credential
	 * @param loginCred - Username is only added when it is not null
	 */
	public LogonByAdminUserBuilder setLoginReqData (UserCredential loginCred) {
		Map<String, String> loginData = new HashMap<String, String>();
		// Account is left out when the user name is null, while Password is stored even when it is
		// null. Both handlers reject the credential when they build the request JSON, because each
		// needs both keys to be non-null.
		if (loginCred.getUserName() != null){
			loginData.put("Account", loginCred.getUserName());
		}
		loginData.put("Password", loginCred.getPassword());
		this.serviceHandler.setLoginCredential(loginData);
		return this;
	}
	
	public void build() {
		//Noop
	}

	public LogonByBaseHandler getReponseHandler() {
		return this.serviceHandler;
	}
	
	public HttpPost getLogonHttpPost() {
		return serviceHandler.getRequestData();
	}
}
