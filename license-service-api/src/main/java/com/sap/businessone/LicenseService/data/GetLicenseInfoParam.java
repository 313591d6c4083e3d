/*
 * Request body for GetLicenseInfo; JAXB binds wstrModule and wstrInstallNo by field name, and
 * either one stays null if absent.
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
public class GetLicenseInfoParam {
	
	public String wstrModule;
	public String wstrInstallNo;
}
