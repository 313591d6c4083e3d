/*
 * Contract for obtaining identity provider and SLD connection metadata from a configuration
 * source.
 */
package com.sap.businessone.saml2.sp;

public interface ConfigManager {

	public IDPMetadata getIDPInfo();
	public SLDMetadata getSLDInfo();
}
