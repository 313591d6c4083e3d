/*
 * Request body for GetSystemNumber; its one field, sInstallNo, is bound by name from JSON or XML
 * and stays null if absent.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetSystemNumber
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetSystemNumberParam {
	
	public String sInstallNo;
}
