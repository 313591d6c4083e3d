package com.sap.security.saml2.lib.interfaces.bindings;

/** Stand-in for the maker's SAML2 library: the message carried by the HTTP-Redirect binding. */
public interface RedirectPayloadDeflate {
	Object getSAMLPayload();
}
