/*
 * Holds system information as name/value pairs under d.results and works out the deployment kind
 * from the "Product" entry. isOnCLoud tests its value for "OnDemand" and isOnPremise tests it for
 * "OnPremise". Both throw RuntimeException when d or results is null or no Product entry exists.
 */
package com.sap.b1.sld.client.model.json;

public class GetSystemInformationResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	/**
	 * Returns the value of the first element whose name equals "Product" ignoring case, so
	 * "PRODUCT" also matches. Returns null when no element matches.
	 */
	private String getProductName() {
		if (this.getD() == null || this.getD().getResults() == null) {
			throw new RuntimeException("Empty system information");
		}
		for (SystemInfoElement sysInfo : this.getD().getResults()) {
			if (sysInfo.getName().equalsIgnoreCase("Product")) {
				return sysInfo.getValue();
			}
		}
		return null;
	}

	public boolean isOnCLoud() {
		String productName = this.getProductName();
		if (productName == null) {
			throw new RuntimeException("No \"Product\" had been found in the system information response");
		}
		// A case-sensitive substring test: "X OnDemand" gives true while "X ondemand" gives false.
		// A value holding neither marker makes both isOnCLoud and isOnPremise return false.
		if (productName.contains("OnDemand")) {
			return true;
		}
		return false;
	}

	public boolean isOnPremise() {
		String productName = this.getProductName();
		if (productName == null) {
			throw new RuntimeException("No \"Product\" had been found in the system information response");
		}
		if (productName.contains("OnPremise")) {
			return true;
		}
		return false;
	}

	public class TopResult {
		private SystemInfoElement[] results;

		public SystemInfoElement[] getResults() {
			return results;
		}

		public void setResults(SystemInfoElement[] results) {
			this.results = results;
		}
	}

	public class SystemInfoElement {
		private String Name;
		private String Value;

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getValue() {
			return Value;
		}

		public void setValue(String value) {
			Value = value;
		}
	}
}
