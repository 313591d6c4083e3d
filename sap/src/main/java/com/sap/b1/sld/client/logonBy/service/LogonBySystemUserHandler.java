/*
 * System-user logon handler registered under LogonBySystemUser, which LogonByAdminUserBuilder
 * picks for OnDemand. It serializes the Account and Password map entries into a Credential4LogonBy
 * JSON request, and returns the system-user flag from the reply's d object.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.google.gson.Gson;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.logonBy.annotation.LogonByService;
import com.sap.b1.sld.client.model.json.LogonBySystemUserResponse;
import com.sap.b1.sld.common.utils.Assert;

import java.io.InputStream;
import java.io.InputStreamReader;

@LogonByService(name=LogonBySystemUserHandler.COMMAND_NAME)
public class LogonBySystemUserHandler extends LogonByBaseHandler {

	public static final String COMMAND_NAME = "LogonBySystemUser";
	
	@Override
	public String getCommandName() {
		return LogonBySystemUserHandler.COMMAND_NAME;
	}

	@Override
	public Boolean proccessResponse(InputStream respStream) {
		return logonBySystemUser(respStream);
	}
	
	private boolean logonBySystemUser(InputStream respStream) {
		Assert.notNull(respStream, "Response data of LogonBySystemUser is NULL");
		// A null stream fails the assertion before any parsing. The reader decodes with the
		// platform default charset.
		LogonBySystemUserResponse resObj = new Gson()
				.fromJson(new InputStreamReader(respStream), LogonBySystemUserResponse.class);
		return resObj.getD().isLogonBySystemUser();
	}

	@Override
	protected String getRequestJSON() {
		String account = loginCredential.get("Account");
		String password = loginCredential.get("Password");
		// Both keys must be present with non-null values. Otherwise no request can be built and
		// SLDServiceException is thrown.
		if (account != null && password != null) {
			Credential4LogonBy loginData = new Credential4LogonBy();
			loginData.setAccount(account);
			loginData.setPassword(password);
			return new Gson().toJson(loginData);
		}
		
		throw new SLDServiceException("Incompleted user login credential");
	}
	 
}
