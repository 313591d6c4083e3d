/*
 * Adapts one IDPMetadata to the SAML2 library's configuration interface. The IdP URLs are read
 * from the metadata on every call rather than copied at construction, while the SP name is fixed.
 */
package com.sap.businessone.saml2.sp.configuration;

import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;

import java.util.Locale;

/**
 * The SAML2 SP configuration of one session: this SP's name and the IdP endpoints from its metadata.
 */
public class SAML2SPConfigurationCustomImpl implements SAML2SPConfiguration {
	private final IDPMetadata idpMetadata;
	private final String spName;

	public SAML2SPConfigurationCustomImpl(IDPMetadata idpMetadata, Locale locale, String spName) {
		this.idpMetadata = idpMetadata;
		this.spName = spName;
	}

	@Override
	public String getSPName() {
		return spName;
	}

	@Override
	public String getIdPSSOURL() {
		return idpMetadata.getIdpSSOAddress();
	}

	@Override
	public String getIdPSLOURL() {
		return idpMetadata.getIdpSLOAddress();
	}
}
