package com.sap.security.saml2.sp.sso;

/** Stand-in for the maker's SAML2 library: a validated single-logout message. */
public abstract class SLOInfo {
	private final String relayState;

	SLOInfo(String relayState) {
		this.relayState = relayState;
	}

	public String getRelayState() {
		return relayState;
	}
}
