package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Codec;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the maker's SAML2 library: the HTTP-Redirect binding (Base64 of raw deflate in the query). */
public class HTTPRedirectBindingDeflate {

	public static RedirectPayloadDeflate extractRedirectPayload(HttpServletRequest request) {
		String value = request.getParameter("SAMLResponse");
		if (value == null) {
			throw new IllegalArgumentException("No SAMLResponse parameter");
		}
		String xml = SAML2Codec.inflate(value);
		SAML2Response response = () -> xml;
		return () -> response;
	}
}
