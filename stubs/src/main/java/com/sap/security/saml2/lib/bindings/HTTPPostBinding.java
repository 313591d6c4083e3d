package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Codec;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the maker's SAML2 library: the HTTP-POST binding (Base64 form parameter). */
public class HTTPPostBinding {

	public static String extractSAMLResponse(HttpServletRequest request) {
		String value = request.getParameter("SAMLResponse");
		if (value == null) {
			throw new IllegalArgumentException("No SAMLResponse parameter");
		}
		return SAML2Codec.unbase64(value);
	}
}
