package com.sap.security.saml2.lib.interfaces.protocols;

/** Stand-in for the maker's SAML2 library: a received SAML2 Response. */
public interface SAML2Response {
	String getXMLRepresentation();
}
