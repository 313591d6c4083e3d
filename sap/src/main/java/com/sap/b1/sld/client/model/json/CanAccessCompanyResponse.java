/*
 * Wraps a response whose d object carries a single CanAccessCompany flag. The flag stays false if
 * never set, because it is a primitive boolean.
 */
package com.sap.b1.sld.client.model.json;

public class CanAccessCompanyResponse {
	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {
		private boolean CanAccessCompany;

		public boolean isCanAccessCompany() {
			return CanAccessCompany;
		}

		public void setCanAccessCompany(boolean canAccessCompany) {
			CanAccessCompany = canAccessCompany;
		}
	}
}
