/*
 * Two setters fill the account and password of a logon body; the class offers no getters.
 */
package com.sap.b1.sld.client.logonBy.service;

/**
 * Logon body written by Gson; the field names are the JSON keys "Account" and "Password".
 */
public class Credential4LogonBy {

	private String Account;
	private String Password;

	public void setAccount(String account) {
		Account = account;
	}

	public void setPassword(String password) {
		Password = password;
	}
}
