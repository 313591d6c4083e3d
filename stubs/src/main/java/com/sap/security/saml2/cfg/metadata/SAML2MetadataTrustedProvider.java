package com.sap.security.saml2.cfg.metadata;

/** Stand-in for the maker's SAML2 library: a provider read from SAML2 metadata. */
public class SAML2MetadataTrustedProvider {
}
