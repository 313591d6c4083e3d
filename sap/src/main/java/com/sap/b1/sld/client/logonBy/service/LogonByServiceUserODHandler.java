/*
 * OnDemand service-user handler registered as LogonByServiceToken. The request carries only the
 * password of the stored UserCredential, sent as a token, and the reply's d object tells whether
 * the token logon succeeded.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.logonBy.annotation.LogonByService;
import com.sap.b1.sld.client.model.json.LogonByServiceTokenResponse;
import com.sap.b1.sld.common.utils.Assert;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LogonByService(name=LogonByServiceUserODHandler.COMMAND_NAME)
public class LogonByServiceUserODHandler extends LogonByServiceUserHandler {
	private static final Logger logger = LoggerFactory.getLogger(LogonByServiceUserODHandler.class);
	public static final String COMMAND_NAME = "LogonByServiceToken";

	@Override
	public String getCommandName() {
		return LogonByServiceUserODHandler.COMMAND_NAME;
	}

	@Override
	protected boolean loginByServiceUser(InputStream respStream) {
		if (respStream == null) {
			throw new SLDServiceException("No response from server for command: " + this.getCommandName()); 
		}
		// An SLDServiceException is logged and passed on unchanged. Any other failure, such as a
		// read error or malformed JSON, is logged and wrapped with the command name.
		try {
			LogonByServiceTokenResponse resObj = new Gson().fromJson(new InputStreamReader(respStream, "UTF-8"),
	                LogonByServiceTokenResponse.class);
			return resObj.getD().isLogonByServiceToken();
		} catch (SLDServiceException e){
			logger.error("Error on parsing JSON response", e);
			throw e;
		} catch (Exception e) {
			logger.error("Error on parsing JSON response", e);
			throw new SLDServiceException("Error on login SLD with command: " + this.getCommandName(), e);
		}
	}

	@Override
	protected String getRequestJSON() {
		String token = loginCred.getPassword();
		// A null or empty token fails here before any JSON is built. For the token abc the body is
		// {"Token":"abc"}.
		Assert.hasLength(token, "Invalid login data: empty Token encounts");
		
		JsonObject request = new JsonObject();
		request.addProperty("Token", token);
		return request.toString();
	}

	/**
	 * The map form from the base class is ignored, because this handler reads loginCred instead.
	 */
	@Override
	public void setLoginCredential(Map<String, String> loginParam) {
		//Noop
	}
}
