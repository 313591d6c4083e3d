package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.GetServiceUserBindingsResponse;
import com.sap.b1.sld.client.model.json.LogonByNamedUserResponse;
import com.sap.b1.sld.client.model.json.LogonByServiceUserResponse;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-premise SLD client. It logs on as a named user, and the service-user logon needs an account.
 */
public class SLDServiceOPImpl extends BaseSLDServiceImpl {

	private static final Logger logger = LoggerFactory
			.getLogger(SLDServiceOPImpl.class);

	private static final String loginCommand = "LogonByNamedUser";

	public SLDServiceOPImpl(Context context) {
		this.context = context;
		this.logonByServiceUser_serviceName = "LogonByServiceUser";
		this.logonByServiceUser_needAccount = true;
		this.sldType = SLDType.OnPremise;

		doInit();
	}

	@Override
	protected boolean loginByServiceUser(InputStream respStream) {
		// A missing stream counts as a failed logon and returns false rather than throwing.
		if (respStream == null) {
			logger.error("No response from server");
			return false;
		}

		try {
			LogonByServiceUserResponse resObj = new Gson().fromJson(
					new InputStreamReader(respStream, "UTF-8"),
					LogonByServiceUserResponse.class);
			return resObj.getD().isLogonByServiceUser();
		} catch (SLDServiceException e) {
			logger.error("Error on parsing JSON response", e);
			throw e;
		} catch (Exception e) {
			// when there is other exception
			logger.error("Error on parsing JSON response", e);
			throw new SLDServiceException("Error on login SLD", e);
		}
	}

	@Override
	public Map<String, String> getLoginCrendential(String userName,
			String userPassword) {
		// Only null is rejected. Empty strings are sent to the server as they are.
		if (userName == null || userPassword == null) {
			throw new SLDServiceException(
					"User name and password should NOT be Null when performing command: "
							+ loginCommand);
		}

		// First, do NamedUser logon

		String loginURL = getFullURL(loginCommand);

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("Account", userName);
		parameters.put("Password", userPassword);

		Map<String, String> credential = new HashMap<String, String>();

		HttpPost loginReq = new HttpPost(loginURL);

		// Set content-type and accept
		populateMandatoryHeaders(loginReq);

		CloseableHttpResponse httpRes = null;

		// Read from the logon response before it is closed in finally. It stays null if no
		// JSESSIONID cookie was found.
		String sessionId = null;

		try {
			loginReq.setEntity(new StringEntity(
					generateParameterJSONString(parameters)));

			// Both requests share httpContext, so the bindings request runs in the session the
			// named-user logon opened.
			httpRes = doServiceWithoutInnerLogin(httpClient, httpContext,
					loginReq);

			LogonByNamedUserResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()),
					LogonByNamedUserResponse.class);

			// A success status with a false flag is still treated as bad credentials.
			if (!resObj.getD().isLogonByNamedUser()) {
				throw new SLDServiceException("Invalid login credential");
			}

			// the session id is needed later to decrypt the service user token
			sessionId = getJsessionID(httpRes);

		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(loginURL), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(loginURL), e);
			throw new SLDServiceException("Error on login SLD", e);
		} finally {
			StreamUtils.close(httpRes);
		}

		// Second, do get service user/token
		String serviceTokenURL = getFullURL(SLDHttpClient.getServletPath4ServiceUserCreation(this.sldType));

		// On-premise reads existing service-user bindings with a GET instead of creating a token.
		HttpGet getReq = new HttpGet(serviceTokenURL);
		
		this.populateMandatoryHeaders(getReq);
		
		CloseableHttpResponse httpRes4CreatingToken = null;

		try {
			httpRes4CreatingToken = doServiceWithoutInnerLogin(httpClient,
					httpContext, getReq);
			
			// Only the first binding is used. An empty results array throws an index error, which
			// the catch-all wraps as SLDServiceException.
			GetServiceUserBindingsResponse resObj = new Gson().fromJson(
							new InputStreamReader(httpRes4CreatingToken
									.getEntity().getContent()),
							GetServiceUserBindingsResponse.class);

			// the service user name is retrieved from the response. 
			credential.put("sldServiceUser", resObj.getD().getResults()[0]
					.getUsername());

			// the token retrieved from the response
			String cipherPassword = resObj.getD().getResults()[0].getToken();

			// sessionId must not be null
			if (sessionId == null) {
				// Thrown inside the try, so it is logged against the token URL rather than the
				// login URL.
				throw new SLDServiceException(
						"Can't find JSESSIONID from response cookie");
			}

			// the cipher password token is decrypted with the session id
			String plainPassword = getDecryptedPassword(cipherPassword,
					sessionId);

			credential.put("sldServiceUserPassword", plainPassword);

			return credential;
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(serviceTokenURL), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(serviceTokenURL), e);
			throw new SLDServiceException("Error on login SLD", e);
		} finally {
			StreamUtils.close(httpRes4CreatingToken);
		}

	}
}
