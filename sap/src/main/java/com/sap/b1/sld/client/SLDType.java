package com.sap.b1.sld.client;

/**
 * Enum class SLDType : the type of SLD.
 */
public enum SLDType {
	OnDemand, OnPremise;

	public static SLDType getSLDTypeByProductName(String productName) {
		// Matches anywhere in the name, so any product name containing "OnDemand" maps to
		// OnDemand; a null name throws NullPointerException.
		if (productName.contains("OnDemand") == true) {
			return OnDemand;
		}
		return OnPremise;
	}
}
