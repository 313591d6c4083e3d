/*
 * Wraps a response whose d object carries a single LogonByServiceUser flag. The flag is false if
 * never set, since it is a primitive boolean.
 */
package com.sap.b1.sld.client.model.json;

public class LogonByServiceUserResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {

		private boolean LogonByServiceUser;

		public boolean isLogonByServiceUser() {
			return LogonByServiceUser;
		}

		public void setLogonByServiceUser(boolean logonByServiceUser) {
			LogonByServiceUser = logonByServiceUser;
		}
	}
}
