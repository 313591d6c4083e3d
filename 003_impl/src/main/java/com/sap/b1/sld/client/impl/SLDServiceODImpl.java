package com.sap.b1.sld.client.impl;

import com.google.gson.Gson;
import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.model.json.CreateServiceUserAndLoginTokenResponse;
import com.sap.b1.sld.client.model.json.LogonByServiceTokenResponse;
import com.sap.b1.sld.client.model.json.LogonBySystemUserResponse;
import com.sap.b1.sld.common.utils.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-demand SLD client. It logs on by service token and needs no account.
 */
public class SLDServiceODImpl extends BaseSLDServiceImpl {

	private static final Logger logger = LoggerFactory
			.getLogger(SLDServiceODImpl.class);

	private static final String loginCommand = "LogonBySystemUser";

	public SLDServiceODImpl(Context context) {
		this.context = context;
		this.logonByServiceUser_serviceName = "LogonByServiceToken";
		this.logonByServiceUser_needAccount = false;
		this.sldType = SLDType.OnDemand;
		
		// The fields above are assigned before doInit so they are in place when it runs.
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
			LogonByServiceTokenResponse resObj = new Gson().fromJson(
					new InputStreamReader(respStream, "UTF-8"),
					LogonByServiceTokenResponse.class);
			// The server's own flag decides the result, whatever the HTTP status was.
			return resObj.getD().isLogonByServiceToken();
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

		// First, do system-user logon

		String loginURL = getFullURL(loginCommand);

		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("Account", userName);
		parameters.put("Password", userPassword);

		Map<String, String> credential = new HashMap<String, String>();

		HttpPost loginReq = new HttpPost(loginURL);

		// Set content-type and accept
		populateMandatoryHeaders(loginReq);

		CloseableHttpResponse httpRes = null;

		try {
			loginReq.setEntity(new StringEntity(
					generateParameterJSONString(parameters)));

			// Both requests in this method share httpContext, so token creation runs in whatever
			// session state the system-user logon leaves in it.
			httpRes = doServiceWithoutInnerLogin(httpClient, httpContext,
					loginReq);

			LogonBySystemUserResponse resObj = new Gson().fromJson(
					new InputStreamReader(httpRes.getEntity().getContent()),
					LogonBySystemUserResponse.class);

			// A success status with a false flag is still treated as bad credentials.
			if (!resObj.getD().isLogonBySystemUser()) {
				throw new SLDServiceException("Invalid login credential");
			}
		} catch (SLDServiceException e) {
			logger.error(getErrorMessage(loginURL), e);
			throw e;
		} catch (Exception e) {
			logger.error(getErrorMessage(loginURL), e);
			throw new SLDServiceException("Error on login SLD", e);
		} finally {
			// Closed even when the logon fails, before the second request starts.
			StreamUtils.close(httpRes);
		}

		// Second, do service token creation
		String serviceTokenURL = getFullURL(SLDHttpClient.getServletPath4ServiceUserCreation(this.sldType));

		// On-demand creates the token with a POST. The on-premise client reads existing bindings
		// with a GET.
		HttpPost postReq = new HttpPost(serviceTokenURL);
		
		this.populateMandatoryHeaders(postReq);
		
		CloseableHttpResponse httpRes4CreatingToken = null;

		try {
			httpRes4CreatingToken = doServiceWithoutInnerLogin(httpClient,
					httpContext, postReq);
			
			CreateServiceUserAndLoginTokenResponse resObj = new Gson()
					.fromJson(
							new InputStreamReader(httpRes4CreatingToken
									.getEntity().getContent()),
							CreateServiceUserAndLoginTokenResponse.class);

			// The user name is always the fixed string "serviceUser". The password is the token
			// returned by the server.
			credential.put("sldServiceUser", "serviceUser");
			credential.put("sldServiceUserPassword", resObj.getD()
					.getCreateServiceUserAndLoginToken());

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
