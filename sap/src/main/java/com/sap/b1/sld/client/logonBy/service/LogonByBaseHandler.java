/*
 * Builds the HTTP POST for a logon command and leaves response parsing and the command name to
 * subclasses. The service URL and the credential map must be set through the two setters before
 * getRequestData is called. That method joins the URL with the command name, sets JSON headers and
 * attaches the subclass's JSON as a UTF-8 body.
 */
package com.sap.b1.sld.client.logonBy.service;

import com.sap.b1.sld.client.impl.LogonRequestHandler;
import com.sap.b1.sld.client.impl.LogonResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared request building for logon commands: subclasses give the command name and the JSON body.
 */
public abstract class LogonByBaseHandler implements LogonRequestHandler, LogonResponseHandler<Boolean>{
	private static final Logger logger = LoggerFactory.getLogger(LogonByBaseHandler.class);
	private String sldServiceURL;
	/**
	 * Protected so that subclasses can read entries from it when building their request JSON.
	 */
	protected Map<String, String> loginCredential;
	
	protected abstract String getRequestJSON();

	@Override
	public HttpPost getRequestData() {
		String targetUrl = null;
		// The slash is added only when missing: base "svc/" and base "svc" both give
		// "svc/LogonBySystemUser".
		if (getSLDServiceURL().endsWith("/")) {
			targetUrl = getSLDServiceURL() + getCommandName();
		} else {
			targetUrl = getSLDServiceURL() + "/" + getCommandName();
		}
		HttpPost logonHttpPostReq = new HttpPost(targetUrl);
		logonHttpPostReq.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;odata=verbose"));
		logonHttpPostReq.setHeader(new BasicHeader("Accept", "application/json"));
		// The subclass may throw here, for example on incomplete credentials, so no request is
		// returned.
		String reqJson = this.getRequestJSON();
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("JSON request for command [%s] is prepared", this.getCommandName()));
		}
		try {
			// On an encoding failure the error is only logged and the request is returned without
			// a body.
			logonHttpPostReq.setEntity(new ByteArrayEntity(reqJson.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}

		return logonHttpPostReq;
	}

	@Override
	public void setLoginCredential(Map<String, String> loginParam) {
		this.loginCredential= loginParam;
	}

	@Override
	public void setSLDServiceURL(String sldServiceURL) {
		this.sldServiceURL = sldServiceURL;
	}
	
	public String getSLDServiceURL() {
		return this.sldServiceURL;
	}
}
