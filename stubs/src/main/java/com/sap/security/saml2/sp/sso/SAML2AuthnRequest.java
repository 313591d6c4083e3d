package com.sap.security.saml2.sp.sso;

/**
 * Stand-in for the maker's SAML2 library: an AuthnRequest made for one SP session, in the two forms
 * it is sent in (a browser redirect to the IdP, the PAOS envelope for an ECP client).
 */
public class SAML2AuthnRequest {
	private final String id;
	private final String redirectURL;
	private final String ecpEnvelope;

	SAML2AuthnRequest(String id, String redirectURL, String ecpEnvelope) {
		this.id = id;
		this.redirectURL = redirectURL;
		this.ecpEnvelope = ecpEnvelope;
	}

	public String getId() {
		return id;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public String getECPEnvelope() {
		return ecpEnvelope;
	}
}
