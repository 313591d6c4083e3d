/*
 * Result of GetLicenseNum; the single long plNum is written by field name next to the inherited
 * ReturnCode.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetLicenseNum
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseNumResult extends LicenseResult {
	
	public long plNum;
}
