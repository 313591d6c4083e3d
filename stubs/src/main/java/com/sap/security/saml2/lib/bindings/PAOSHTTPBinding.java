package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.common.SAML2Codec;
import com.sap.security.saml2.lib.interfaces.bindings.ECPResponseMessage;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Stand-in for the maker's SAML2 library: the PAOS binding of the ECP profile (SOAP 1.1 envelope). */
public class PAOSHTTPBinding {

	/** True for a client that accepts PAOS and names the ECP service in its PAOS header. */
	public static boolean isUserAgentSupportECP(HttpServletRequest request) {
		String accept = request.getHeader("Accept");
		String paos = request.getHeader("PAOS");
		return accept != null && accept.contains("application/vnd.paos+xml") && paos != null
				&& paos.contains(SAML2Codec.NS_PAOS) && paos.contains(SAML2Codec.NS_ECP);
	}

	/** The SAML2 Response in the Body of the envelope the ECP client posts. */
	public static ECPResponseMessage extractECPResponseMessage(HttpServletRequest request) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = request.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		Element body = SAML2Codec.first(SAML2Codec.parse(new String(out.toByteArray(), StandardCharsets.UTF_8)),
				SAML2Codec.NS_SOAP, "Body");
		Element response = body == null ? null : SAML2Codec.first(body, SAML2Codec.NS_PROTOCOL, "Response");
		if (response == null) {
			throw new IllegalArgumentException("No SAML2 Response in the ECP message");
		}
		String xml = SAML2Codec.toXml((Node) response);
		SAML2Response saml2Response = () -> xml;
		return () -> saml2Response;
	}
}
