package com.sap.security.saml2.cfg.metadata;

/** Stand-in for the maker's SAML2 library: an endpoint of SAML2 metadata. */
public class SAML2MetadataEndpoint {
	private final String location;

	SAML2MetadataEndpoint(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}
}
