/*
 * Request body for LoadLicenseFile; its one field, NewLicenseFile, is bound by name from JSON or
 * XML and stays null if absent.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * LoadLicenseFile
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadLicenseFileParam {
	
	public String NewLicenseFile;
}
