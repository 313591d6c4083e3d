package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class maps the B1 function
 * 
 * ResetAllLicenses
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResetAllLicensesResult extends LicenseResult {

}
