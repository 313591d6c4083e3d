/*
 * Maps an OData collection of service user bindings through the d and results nesting. The
 * capitalized field names Username and Token mirror the JSON keys and must keep their case.
 */
package com.sap.b1.sld.client.model.json;

/**
 * Wrapper for service user bindings under "d.results"; the token is encrypted with a key derived
 * from the session id.
 */
public class GetServiceUserBindingsResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public class TopResult {
		private ServiceUserBinding[] results;

		public ServiceUserBinding[] getResults() {
			return results;
		}
	}

	public class ServiceUserBinding {
		private String Username;
		private String Token;

		public String getUsername() {
			return Username;
		}

		public String getToken() {
			return Token;
		}
	}
}
