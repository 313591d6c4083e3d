/*
 * Wraps a response whose d object carries a single LogonBySystemUser flag. The flag is false if
 * never set, since it is a primitive boolean.
 */
package com.sap.b1.sld.client.model.json;

public class LogonBySystemUserResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {

		private boolean LogonBySystemUser;

		public boolean isLogonBySystemUser() {
			return LogonBySystemUser;
		}

		public void setLogonBySystemUser(boolean logonBySystemUser) {
			LogonBySystemUser = logonBySystemUser;
		}
	}
}
