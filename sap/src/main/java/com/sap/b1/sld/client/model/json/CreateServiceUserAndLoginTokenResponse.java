/*
 * Wraps a response whose d object holds one string, CreateServiceUserAndLoginToken. The value is
 * null when it was never set, so callers should check it before use.
 */
package com.sap.b1.sld.client.model.json;

public class CreateServiceUserAndLoginTokenResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {
		private String CreateServiceUserAndLoginToken;

		public String getCreateServiceUserAndLoginToken() {
			return CreateServiceUserAndLoginToken;
		}

		public void setCreateServiceUserAndLoginToken(String createServiceUserAndLoginToken) {
			CreateServiceUserAndLoginToken = createServiceUserAndLoginToken;
		}
	}
}
