package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * StopLogging
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StopLoggingResult extends LicenseResult {

}
