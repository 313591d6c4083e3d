/*
 * Holds the SLD host URL and a service-user credential, and builds the SLD service URLs from the
 * host. The SLD type is looked up lazily by calling the SystemInformation endpoint the first time
 * getSLDType is called, and then cached.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.SLDType;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.common.utils.Assert;

public class SLDMetadata {
	private String sldHostURL;
	private UserCredential serviceUserCredential;
	private SLDType type;
	
	/**
	 * Only the first call, or a call made while the type is still null, goes to the service. Later
	 * calls return the cached value.
	 */
	public SLDType getSLDType() {
		if (type == null) {
			doInit();
		}
		return type;
	}
	
	public void doInit() {
		Assert.hasLength(this.sldHostURL, "SLD host URL should NOT be NULL");
		StringBuilder targetURL = new StringBuilder();
		targetURL.append(sldHostURL)
		.append("/sld").append("/sld0100.svc")
		.append("/SystemInformation");
		
		SLDGetService sldGet = new SLDGetService(targetURL.toString());
		type = sldGet.getSLDType();
	}

	@Override
	public String toString() {
		return "SLDMetadata [sldHostURL=" + sldHostURL
				+ ", serviceUserCredential= *** ]";
	}

	/**
	 * Uses only the host and the credential, so whether the type has been cached never changes
	 * equality or the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((serviceUserCredential == null) ? 0 : serviceUserCredential
						.hashCode());
		result = prime * result
				+ ((sldHostURL == null) ? 0 : sldHostURL.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SLDMetadata other = (SLDMetadata) obj;
		if (serviceUserCredential == null) {
			if (other.serviceUserCredential != null)
				return false;
		} else if (!serviceUserCredential.equals(other.serviceUserCredential))
			return false;
		if (sldHostURL == null) {
			if (other.sldHostURL != null)
				return false;
		} else if (!sldHostURL.equals(other.sldHostURL))
			return false;
		return true;
	}

	/**
	 * The same base as in doInit, but without the "/SystemInformation" suffix.
	 */
	public String getSLDServiceURL() {
		StringBuilder targetURL = new StringBuilder();
		targetURL.append(sldHostURL)
		.append("/sld").append("/sld0100.svc");
		
		return targetURL.toString();
	}
	
	public String getSldHostURL() {
		return sldHostURL;
	}
	public void setSldHostURL(String sldHostURL) {
		this.sldHostURL = sldHostURL;
	}
	public UserCredential getServiceUserCredential() {
		return serviceUserCredential;
	}
	public void setServiceUserCredential(UserCredential serviceUserCredential) {
		this.serviceUserCredential = serviceUserCredential;
	}

}
