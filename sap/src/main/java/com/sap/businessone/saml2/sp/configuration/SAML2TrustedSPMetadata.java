/*
 * Plain read-only holder; each getter returns its field as it stands, which is null when no value
 * was set.
 */
package com.sap.businessone.saml2.sp.configuration;

/**
 * The SP's own SAML2 names and endpoints when they are configured rather than taken from the request.
 */
public class SAML2TrustedSPMetadata {
	private String spName;
	private String sloURL;
	private String acsURL;

	public String getSPName() {
		return spName;
	}

	public String getSLOURL() {
		return sloURL;
	}

	public String getACSURL() {
		return acsURL;
	}
}
