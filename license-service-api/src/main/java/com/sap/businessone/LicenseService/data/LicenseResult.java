/*
 * Abstract base that gives every shown result class the shared ReturnCode field.
 */
package com.sap.businessone.LicenseService.data;

public abstract class LicenseResult {

	public long ReturnCode;

}
