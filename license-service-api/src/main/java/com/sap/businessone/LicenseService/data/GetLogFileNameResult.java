/*
 * Result of GetLogFileName; wstrLogFileName is written as one string element by field name, beside
 * the inherited ReturnCode.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetLogFileName
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLogFileNameResult extends LicenseResult {
	
	public String wstrLogFileName;
}
