package com.sap.security.saml2.cfg.interfaces;

/**
 * Stand-in for the maker's SAML2 library: a service provider's view of itself and its IdP, as the
 * stand-in SAML2Authentication reads it.
 */
public interface SAML2SPConfiguration {

	/** The SP's entity id: Issuer of its messages, audience of the assertions it accepts. */
	String getSPName();

	String getIdPSSOURL();

	String getIdPSLOURL();
}
