/*
 * Result of GetHardwareKey; with field access, JAXB writes pHK by its field name alongside the
 * inherited ReturnCode.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetHardwareKey
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetHardwareKeyResult extends LicenseResult {
	
	public String pHK;
}
