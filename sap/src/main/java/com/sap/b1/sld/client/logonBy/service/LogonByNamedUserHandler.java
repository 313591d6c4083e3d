/*
 * Named-user logon handler registered under LogonByNamedUser. It turns the Account and Password
 * entries of the base class's credential map into a JSON request, and reads the logon result flag
 * from the JSON reply.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.google.gson.Gson;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.logonBy.annotation.LogonByService;
import com.sap.b1.sld.client.model.json.LogonByNamedUserResponse;
import com.sap.b1.sld.common.utils.Assert;

import java.io.InputStream;
import java.io.InputStreamReader;

@LogonByService(name=LogonByNamedUserHandler.COMMAND_NAME)
public class LogonByNamedUserHandler extends LogonByBaseHandler {

	public static final String COMMAND_NAME = "LogonByNamedUser";
	
	@Override
	public String getCommandName() {
		return LogonByNamedUserHandler.COMMAND_NAME;
	}

	@Override
	public Boolean proccessResponse(InputStream respStream) {
		return logonByNamedUser(respStream);
	}
	
	private boolean logonByNamedUser(InputStream respStream) {
		Assert.notNull(respStream, "Response data of LogonByNamedUser is NULL");
		// The reader decodes with the platform default charset. The result is the flag inside the
		// reply's d object.
		LogonByNamedUserResponse resObj = new Gson()
				.fromJson(new InputStreamReader(respStream), LogonByNamedUserResponse.class);
		return resObj.getD().isLogonByNamedUser();
	}

	@Override
	protected String getRequestJSON() {
		String account = loginCredential.get("Account");
		String password = loginCredential.get("Password");
		// Both entries are required. A map built by LogonByAdminUserBuilder without a user name
		// has no Account, so it ends here with SLDServiceException.
		if (account != null && password != null) {
			Credential4LogonBy loginData = new Credential4LogonBy();
			loginData.setAccount(account);
			loginData.setPassword(password);
			return new Gson().toJson(loginData);
		}
		
		throw new SLDServiceException("Incompleted user login credential");
	}
	 
}
