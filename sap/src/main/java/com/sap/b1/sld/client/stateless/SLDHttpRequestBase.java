/*
 * Sends one HTTP request to an SLD service endpoint after logon, with subclasses choosing the
 * method and building the request. Setting the target URL validates it, and on first use in the
 * class it queries the SLD's system information to fix the shared type, version and service URL.
 * execute lazily builds one HTTP client shared by all instances and applies headers. It then
 * prepares a logon POST from the admin or service credential and hands everything to
 * SLDHttpClient.doService. A target URL and at least one credential must be set before execute is
 * called.
 */
package com.sap.b1.sld.client.stateless;

import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.b1.sld.client.impl.LogonResponseHandler;
import com.sap.b1.sld.client.impl.SLDHttpClient;
import com.sap.b1.sld.client.logonBy.LogonByAdminUserBuilder;
import com.sap.b1.sld.client.logonBy.LogonByServiceUserBuilder;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.model.json.GetSystemInformationResponse;
import com.sap.b1.sld.common.utils.Assert;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SLDHttpRequestBase {
	
	private static final Logger logger = LoggerFactory.getLogger(SLDHttpRequestBase.class);

	public static final String MEDIA_TYPE_JSON="application/json";
	public static final String MEDIA_TYPE_FORM="application/x-www-form-urlencoded";
	public static final String MEDIA_TYPE_HTMLPAGE="text/html,application/xhtml+xml,application/xml";
	
	private static final String DEF_ACCEPT_TYPE=MEDIA_TYPE_JSON;
	private static final String DEF_CONTENT_TYPE=MEDIA_TYPE_JSON;
	
	// User-defined HTTP headers
	private Map<String, String> headers = new HashMap<>();

	/**
	 * Static, so every instance shares it. It is set only by the first setTargetURL call whose
	 * system information reports the SLD as cloud or on-premise.
	 */
	protected static SLDType sldType = null;
	protected static String sldVersion = null;
	protected static String sldServiceURL = null;
	protected String targetURL=null;
	protected String acceptType=DEF_ACCEPT_TYPE;
	protected String contentType=DEF_CONTENT_TYPE;
	protected UserCredential serviceUserCredential=null;
	protected UserCredential adminUserCredential=null;
	
	/**
	 * One client is shared across all instances and built once under the class lock in execute.
	 * Settings from later instances do not rebuild it.
	 */
	private static CloseableHttpClient  httpClient=null;
	protected HttpContext httpContext = new BasicHttpContext();
	private String userAgent;
	
	protected abstract String getMethod();
	protected abstract HttpRequestBase getHttpRequest();

	public CloseableHttpResponse execute(){
		if(this.targetURL==null){
			throw new SLDServiceException("The target URL is NULL");
		}
		// The null check runs under the class lock so concurrent first calls build only one
		// client. The https flag and user agent come from whichever instance gets here first.
		synchronized (SLDHttpRequestBase.class) {
			if(httpClient==null){
				HttpClientBuilder clientBuilder = HttpClientCustomBuilder.createDefaultHttpClientBuilder(this.targetURL.startsWith("https://"));
			    if(this.userAgent != null && !this.userAgent.trim().isEmpty()){ 	    	
			    	clientBuilder.setUserAgent(this.userAgent);
			    }			
			    httpClient = clientBuilder.build();
			}
		}
		// User headers go on first, then Content-Type and Accept overwrite any user header of the
		// same name. Calling removeHeaders before setHeader leaves one value per name.
		HttpRequestBase httpReq = getHttpRequest();
	    //set customer user-defined headers to  HTTP request
	    for (Map.Entry<String,String> entry : headers.entrySet()) { 
	    	if( logger.isDebugEnabled() ){
	    		logger.debug(String.format("set Header %s as %s",entry.getKey(),entry.getValue() ));	    		
	    	}
	    	httpReq.removeHeaders(entry.getKey());
	    	httpReq.setHeader(entry.getKey(), entry.getValue()); 
	    }
		if( this.contentType != null )
		{
	       	httpReq.removeHeaders("Content-Type");
	    	httpReq.setHeader("Content-Type", this.contentType); 
		}
		if( this.acceptType != null )
		{
        	httpReq.removeHeaders("Accept");
        	httpReq.setHeader("Accept", this.acceptType);
		}
		HttpPost logonHttpPostReq=null;
		LogonResponseHandler<Boolean> logonResultHandler = null;
		// This is checked after the request is built, so a missing credential fails before any
		// logon request is prepared.
		if( this.serviceUserCredential == null && this.adminUserCredential == null ){
			throw new SLDServiceException("Login credential of service user or admin user should be provided");
		}
		try {
			if( this.serviceUserCredential != null ){
				LogonByServiceUserBuilder builder = LogonByServiceUserBuilder.create(sldType).setLoginReqData(this.serviceUserCredential)
								.setSLDServiceURL(sldServiceURL);
				builder.build();
				logonHttpPostReq = builder.getLogonHttpPost();
				logonResultHandler = builder.getReponseHandler();
			}
			if( this.adminUserCredential != null ){
				//will overwrite service user credential 
				LogonByAdminUserBuilder builder = LogonByAdminUserBuilder.create(sldType).setLoginReqData(this.adminUserCredential)
								.setSLDServiceURL(sldServiceURL);
				builder.build();
				logonHttpPostReq = builder.getLogonHttpPost();
				logonResultHandler = builder.getReponseHandler();
			}
			return 		SLDHttpClient.doService(httpClient,httpContext,httpReq,logonHttpPostReq,logonResultHandler);
		} catch (Exception e) {
			// Any failure, including one raised while building the logon request, is logged with
			// the target URL and rethrown wrapped in SLDServiceException.
			logger.error(String.format("Error on connecting to %s",this.targetURL),e);
			throw new SLDServiceException(e);
		}
	}
	/**
	 * This is read only when the shared client is first built, so it has no effect once another
	 * instance has executed.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public void addHeader(String name,String value){
		this.headers.put(name, value);
	}
	
	public void setContentTypeASJSON(){
		this.contentType=MEDIA_TYPE_JSON;
	}
	public void setContentTypeASForm(){
		this.contentType=MEDIA_TYPE_FORM;
	}
	
	public void setAcceptAsJSON(){
		this.acceptType=MEDIA_TYPE_JSON;
	}
	public void setAcceptAsHtmlPage(){
		this.acceptType=MEDIA_TYPE_HTMLPAGE;
	}
	
	public void setServiceUserCredential(UserCredential userCred){
		this.serviceUserCredential = UserCredential.doCopy(userCred);
	}
	
	public void setServiceUserCredential(String userName,String userPass){
		this.serviceUserCredential = new UserCredential(userName, userPass);
	}

	public void setAdminUserCredential(String userName,String userPass){
		this.adminUserCredential = new UserCredential(userName, userPass);
	}
	
	public void setAdminUserCredential(UserCredential userCred){
		this.adminUserCredential = UserCredential.doCopy(userCred);
	}

	protected void setTargetURL(String fullURL){
		Assert.notNull(fullURL, "Target URL can't be NULL");
		if( fullURL.endsWith("/sld0100.svc") || fullURL.endsWith("/sld0100.svc/") )//has not path info on the URL
			throw new SLDServiceException("Unsupported target URL: "+fullURL);
		int index = fullURL.indexOf("/sld0100.svc");
		if( index < 0 ){
			throw new SLDServiceException("Unsupported SLD URL: "+fullURL);
		}
		
		//No URL schema
		int schemaIndex = fullURL.indexOf("://");
		if( schemaIndex < 0 ){
			//No schema provided in the URL, use HTTPS by default
			this.targetURL="https://"+fullURL;
		}else{
			this.targetURL = fullURL;
		}
		//build up the SLD 
		if( sldType == null ){
			//do only once
			logger.debug("Start to figure out whether it's a OD or OP SLD");
			index = this.targetURL.indexOf("/sld0100.svc");
			sldServiceURL = this.targetURL.substring(0,index+"/sld0100.svc".length());
			if(logger.isDebugEnabled() ){
				logger.debug("SLD service URL: "+ sldServiceURL);
			}
			GetSystemInformationResponse sldInfo = SLDHttpClient.getSystemInfo( sldServiceURL);
    		// Cloud is checked first and on-premise second, so on-premise wins if both flags are
    		// set. If neither is set, sldType stays null and detection runs again on the next
    		// setTargetURL.
    		if( sldInfo.isOnCLoud() ){
    			sldType = SLDType.OnDemand;
    		}
    		if( sldInfo.isOnPremise() ){
    			sldType = SLDType.OnPremise;
    		}
    		// The version is the value of the first result named Version in any letter case;
    		// without such an entry it stays null.
    		for( GetSystemInformationResponse.SystemInfoElement sysInfoEle: sldInfo.getD().getResults() ){
    			if( sysInfoEle.getName().equalsIgnoreCase("Version") ){
    				sldVersion = sysInfoEle.getValue();
    				break;
    			}    		
    		}
		}
	}
	
	public SLDType getSLDType(){
		return sldType;
	}
}
