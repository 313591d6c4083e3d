/*
 * Calls the SLD web service with HTTP GET requests authenticated by the service-user credential
 * from SLD metadata. The constructor fixes the base URL as host plus "/sld/sld0100.svc". Each
 * public method appends a resource path and runs the request through execute, which reads the
 * whole body as a string and closes the response afterwards. The access check parses that body as
 * JSON and reduces every failure to false. The two database queries return the raw body, or null
 * when the call throws.
 */
package com.sap.businessone.saml2.sp.handlers;

import com.google.gson.Gson;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.CanAccessCompanyResponse;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.client.stateless.SLDHttpRequestBase;
import com.sap.b1.sld.common.utils.StreamUtils;
import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.SLDMetadata;

import java.io.IOException;
import java.util.Date;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLDServiceHandler {

	private static final Logger logger = LoggerFactory.getLogger(SLDServiceHandler.class);
	
	private String sldServiceURL;
	
	private UserCredential serviceUser;

	public SLDServiceHandler(SLDMetadata sldMetadata) {
		setSLDAddress(sldMetadata.getSldHostURL());
		serviceUser = sldMetadata.getServiceUserCredential();
	}
	
	/**
	 * The finally block closes the HTTP response even when reading the entity fails; exceptions
	 * still propagate to the public methods, which catch and log them.
	 */
	private String execute(SLDHttpRequestBase sldReq) throws IllegalStateException, IOException {
		CloseableHttpResponse httpRes = null;
		String result = null;
		
		try {                              
			httpRes = sldReq.execute();
			result = StringUtils.getStringFromInputStream(httpRes.getEntity().getContent());

			if (logger.isDebugEnabled()) {
				logger.debug("Response from SLD: " + result);
			}
		}
		finally{
			StreamUtils.close(httpRes);
		}
		
		return result;
	}

	public boolean userCanAccessCompany(Integer userID, String dbserverName, String companyDBName, String sboUserCode) {
		// Each value is wrapped in single quotes and then URL-encoded. For example, user 5 and
		// server db1 give "/Users(5)/CanAccessCompany?DBInstance=" followed by the encoded form of
		// 'db1', and likewise for CompanyDB and SBOUser.
		String reqURL = "/Users(" + userID + ")/CanAccessCompany?DBInstance="
				+ StringUtils.encodeURL("'" + dbserverName + "'")
				+ "&CompanyDB="
				+ StringUtils.encodeURL("'" + companyDBName + "'")
				+ "&SBOUser="
				 + StringUtils.encodeURL("'" + sboUserCode + "'");
		String fullURL = sldServiceURL + reqURL;
		SLDGetService getService = new SLDGetService(fullURL);
		
		getService.setServiceUserCredential(serviceUser.getUserName(), serviceUser.getPassword());
		
		try {
			String result = execute(getService);
			// Any exception, including a malformed body or a null payload from getD(), is caught
			// below, so the method then logs a warning and returns false.
			CanAccessCompanyResponse resObj = new Gson().fromJson(result, CanAccessCompanyResponse.class);
			if(resObj != null && resObj.getD().isCanAccessCompany())
				return true;
			
		} catch (Exception e) {
			logger.error("Failure on accessing " + fullURL, e);
		}
		
		logger.warn(String.format("SBO user [%s] can't access company [%s] on DB [%s]", sboUserCode, companyDBName, dbserverName));
		return false;
	}
	
	public String getDatabaseInstance() {
		// The current epoch-millisecond timestamp makes each request URL different from the
		// previous one.
		String reqURL = "/DatabaseInstances?t=" + new Date().getTime();
		String fullURL = sldServiceURL + reqURL;
		SLDGetService getService = new SLDGetService(fullURL);
		getService.setServiceUserCredential(serviceUser.getUserName(), serviceUser.getPassword());
		
		String result = null;
		try {
			result = execute(getService);
		} catch (Exception e) {
			logger.error("Failure on accessing " + fullURL, e);
		}
		return result;
	}
	
	public String getCurrentUserCompanyDatabases(String databaseID) {
		if (logger.isDebugEnabled()) {
			logger.debug("DatabaseInstance ID: " + databaseID);
  	}
		// The database ID is inserted into the path without encoding, unlike the query values in
		// userCanAccessCompany.
		String reqURL = "/DatabaseInstances(" + databaseID + ")/?Refresh=false&t=" + new Date().getTime();
		String fullURL = sldServiceURL + reqURL;
		SLDGetService getService = new SLDGetService(fullURL);
		getService.setServiceUserCredential(serviceUser.getUserName(), serviceUser.getPassword());
		
		String result = null;
		try {
			result = execute(getService);
		} catch (Exception e) {
			logger.error("Failure on accessing " + fullURL, e);
		}
		return result;
	}
	
	private void setSLDAddress(String address) {
		// No slash handling is done here, so an address ending in "/" yields "//sld" in the base
		// URL.
		sldServiceURL = new StringBuilder()
			.append(address)
			.append("/sld")
			.append("/sld0100.svc")
			.toString();
	}
}
