/*
 * Request body for IsUserLicensed; JAXB binds wstrUser, wstrModule and wstrInstallNo by field
 * name, and any absent one stays null.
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
public class IsUserLicensedParam {

	public String wstrUser;
	public String wstrModule;
	public String wstrInstallNo;
}
