/*
 * Wraps a response whose d object carries a single LogonByServiceToken flag. The flag is false if
 * never set, since it is a primitive boolean.
 */
package com.sap.b1.sld.client.model.json;

public class LogonByServiceTokenResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {

		private boolean LogonByServiceToken;

		public boolean isLogonByServiceToken() {
			return LogonByServiceToken;
		}

		public void setLogonByServiceToken(boolean logonByServiceToken) {
			LogonByServiceToken = logonByServiceToken;
		}
	}
}
