package com.sap.security.saml2.cfg.metadata;

import java.util.List;

/** Stand-in for the maker's SAML2 library: an identity provider read from SAML2 metadata. */
public class SAML2MetadataTrustedIdP extends SAML2MetadataTrustedProvider {
	private final List<SAML2MetadataEndpoint> sso;
	private final List<SAML2MetadataEndpoint> slo;
	private final List<SAML2MetadataEndpoint> ars;
	private final String signingCertificate;

	SAML2MetadataTrustedIdP(List<SAML2MetadataEndpoint> sso, List<SAML2MetadataEndpoint> slo,
			List<SAML2MetadataEndpoint> ars, String signingCertificate) {
		this.sso = sso;
		this.slo = slo;
		this.ars = ars;
		this.signingCertificate = signingCertificate;
	}

	public List<SAML2MetadataEndpoint> getSingleSignOnEndpoints() {
		return sso;
	}

	public List<SAML2MetadataEndpoint> getSingleLogoutEndpoints() {
		return slo;
	}

	public List<SAML2MetadataEndpoint> getArtifactResolutionEndpoints() {
		return ars;
	}

	/** Base64 DER of the signing certificate. */
	public String getSigningCertificateString() {
		return signingCertificate;
	}
}
