/*
 * Result of IsUserLicensed; the boolean IsUserLicensed is written by field name alongside
 * ReturnCode, which it inherits from LicenseResult.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * IsUserLicensed
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsUserLicensedResult extends LicenseResult {
	
	public boolean IsUserLicensed;
}
