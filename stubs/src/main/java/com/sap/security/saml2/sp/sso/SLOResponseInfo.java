package com.sap.security.saml2.sp.sso;

/** Stand-in for the maker's SAML2 library: a validated LogoutResponse from the IdP. */
public class SLOResponseInfo extends SLOInfo {
	private final String statusCode;
	private final String secondaryStatusCode;
	private final String statusMessage;

	SLOResponseInfo(String statusCode, String secondaryStatusCode, String statusMessage, String relayState) {
		super(relayState);
		this.statusCode = statusCode;
		this.secondaryStatusCode = secondaryStatusCode;
		this.statusMessage = statusMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getSecondaryStatusCode() {
		return secondaryStatusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
