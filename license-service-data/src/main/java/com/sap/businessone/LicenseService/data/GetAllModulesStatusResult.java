/*
 * JAXB result returning status for all modules as one string in pModulesInfo, beside
 * LicenseResult's fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetAllModulesStatusResult extends LicenseResult {
	
	public String pModulesInfo;
}
