/*
 * Wraps a response whose d object carries a single LogonByNamedUser flag. The flag is false if
 * never set, since it is a primitive boolean.
 */
package com.sap.b1.sld.client.model.json;

public class LogonByNamedUserResponse {

	private TopResult d;

	public TopResult getD() {
		return d;
	}

	public void setD(TopResult d) {
		this.d = d;
	}

	public class TopResult {

		private boolean LogonByNamedUser;

		public boolean isLogonByNamedUser() {
			return LogonByNamedUser;
		}

		public void setLogonByNamedUser(boolean logonByNamedUser) {
			LogonByNamedUser = logonByNamedUser;
		}
	}
}
