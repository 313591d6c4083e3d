package com.sap.security.saml2.lib.common;

/** Stand-in for the maker's SAML2 library: what an error LogoutResponse says. */
public class SAML2ErrorResponseDetails {
	public final String inResponseTo;
	public final String statusCode;
	public final String secondLevelStatusCode;
	public final String statusMessage;

	public SAML2ErrorResponseDetails(String inResponseTo, String issuer, String statusCode, String secondLevelStatusCode,
			String statusMessage) {
		this.inResponseTo = inResponseTo;
		this.statusCode = statusCode;
		this.secondLevelStatusCode = secondLevelStatusCode;
		this.statusMessage = statusMessage;
	}
}
