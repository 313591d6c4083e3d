package com.sap.security.saml2.sp.sso;

import java.util.List;

/** Stand-in for the maker's SAML2 library: a validated LogoutRequest from the IdP. */
public class SLORequestInfo extends SLOInfo {
	private final String id;
	private final String issuer;
	private final List<String> sessionIndexes;

	SLORequestInfo(String id, String issuer, List<String> sessionIndexes, String relayState) {
		super(relayState);
		this.id = id;
		this.issuer = issuer;
		this.sessionIndexes = sessionIndexes;
	}

	public List<String> getSessionIndexes() {
		return sessionIndexes;
	}

	public String getId() {
		return id;
	}

	public String getIssuer() {
		return issuer;
	}
}
