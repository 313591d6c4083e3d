/*
 * Builds the logon request of one logon command: two setters take the credential map and the SLD
 * service URL, getRequestData returns the HttpPost, and getCommandName names the command.
 */
package com.sap.b1.sld.client.impl;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;

/**
 * Builds the logon request of one logon command.
 */
public interface LogonRequestHandler {

	String getCommandName();

	HttpPost getRequestData();

	void setLoginCredential(Map<String, String> loginParam);

	void setSLDServiceURL(String sldServiceURL);
}
