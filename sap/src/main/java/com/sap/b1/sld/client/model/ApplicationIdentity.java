/*
 * Holds an application identity as a name/value pair, and the public constructor fixes the name to
 * "SBO-SLD-APP-ID". There are no setters, so both values stay as they were set at construction.
 */
package com.sap.b1.sld.client.model;

import com.sap.b1.sld.common.utils.Assert;

public class ApplicationIdentity {

	private String identityName;
	private String identityValue;

	public ApplicationIdentity(String identityValue) {
		this("SBO-SLD-APP-ID", identityValue);
	}

	/**
	 * Both parts must pass Assert.hasLength before anything is stored.
	 */
	private ApplicationIdentity(String identityName, String identityValue) {
		Assert.hasLength(identityName, "The name of Application identity should not be NULL");
		Assert.hasLength(identityValue, "The value of Application identity should not be NULL");

		this.identityName = identityName;
		this.identityValue = identityValue;
	}

	public String getIdentityName() {
		return identityName;
	}

	public String getIdentityValue() {
		return identityValue;
	}
}
