/*
 * Value object for a user name and password. equals and hashCode both use the two fields and
 * handle nulls, so equal credentials hash alike in sets and maps.
 */
package com.sap.b1.sld.client.model;

/**
 * A user name and its password, compared by value.
 */
public class UserCredential {

	private String userName;
	private String password;

	public UserCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public static UserCredential doCopy(UserCredential other) {
		// A null source copies to null rather than failing.
		if (other == null) {
			return null;
		}
		return new UserCredential(other.userName, other.password);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Both user name and password are non-empty.
	 */
	public boolean isValid() {
		return userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
	}

	@Override
	public int hashCode() {
		// 31-based combination of both fields, with nulls counted as 0; when both fields are null
		// the result is 31 * 31 = 961.
		int result = 31 + (userName == null ? 0 : userName.hashCode());
		return 31 * result + (password == null ? 0 : password.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserCredential)) {
			return false;
		}
		UserCredential other = (UserCredential) obj;
		return (userName == null ? other.userName == null : userName.equals(other.userName))
				&& (password == null ? other.password == null : password.equals(other.password));
	}
}
