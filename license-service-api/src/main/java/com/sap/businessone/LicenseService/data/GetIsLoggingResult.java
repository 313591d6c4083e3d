/*
 * Result of GetIsLogging; the boolean IsLogging is written by field name next to the inherited
 * ReturnCode.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * GetIsLogging
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetIsLoggingResult extends LicenseResult {
	
	public boolean IsLogging;
}
