/*
 * Result of GetLicenseInfo, carrying four long values, lNum, lAvailable, lStart and lEnd, written
 * by field name beside the inherited ReturnCode.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetLicenseInfo
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseInfoResult extends LicenseResult {
	
	public long lNum;
	public long lAvailable;
	public long lStart;
	public long lEnd;

}
