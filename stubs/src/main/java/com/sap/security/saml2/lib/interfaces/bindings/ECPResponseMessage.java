package com.sap.security.saml2.lib.interfaces.bindings;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

/** Stand-in for the maker's SAML2 library: the SAML2 Response an ECP client relays in a SOAP envelope. */
public interface ECPResponseMessage {
	SAML2Response getSAML2Response();
}
