/*
 * OnPremise service-user handler registered as LogonByServiceUser. It sends both the account and
 * the password, the password as Token, from the stored UserCredential, and reads the service-user
 * flag from the reply's d object. Its error handling matches the OnDemand handler.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.logonBy.annotation.LogonByService;
import com.sap.b1.sld.client.model.json.LogonByServiceUserResponse;
import com.sap.b1.sld.common.utils.Assert;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LogonByService(name=LogonByServiceUserOPHandler.COMMAND_NAME)
public class LogonByServiceUserOPHandler extends LogonByServiceUserHandler {
	private static final Logger logger = LoggerFactory.getLogger(LogonByServiceUserOPHandler.class);
	public static final String COMMAND_NAME = "LogonByServiceUser";

	@Override
	public String getCommandName() {
		return LogonByServiceUserOPHandler.COMMAND_NAME;
	}

	@Override
	protected String getRequestJSON() {
		String token = loginCred.getPassword();
		String account = loginCred.getUserName();
		// Only the account must be non-empty; the token is added as given. For account svc and
		// token t the body is {"Token":"t","Account":"svc"}, in insertion order.
		Assert.hasLength(account, "Invalid login data: empty Account encounts");
		
		JsonObject request = new JsonObject();
		request.addProperty("Token", token);
		request.addProperty("Account", account);
		return request.toString();
	}
	
	@Override
	protected boolean loginByServiceUser(InputStream respStream) {
		if (respStream == null) {
			throw new SLDServiceException("No response from server for command: " + this.getCommandName()); 
		}
		// A read error or a JSON error is logged and rethrown as SLDServiceException carrying the
		// command name. An SLDServiceException is logged and passed on as it is.
		try {
			LogonByServiceUserResponse resObj = new Gson().fromJson(new InputStreamReader(respStream, "UTF-8"),
	                LogonByServiceUserResponse.class);
			return resObj.getD().isLogonByServiceUser();
		} catch (SLDServiceException e){
			logger.error("Error on parsing JSON response", e);
			throw e;
		} catch (Exception e) {
			logger.error("Error on parsing JSON response", e);
			throw new SLDServiceException("Error on login SLD with command " + this.getCommandName(), e);
		}
	}

}
