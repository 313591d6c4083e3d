/*
 * JAXB root element extending LicenseResult with one ModulesE string, bound directly from the
 * public field.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateUserLicensesResult extends LicenseResult{
	public String ModulesE;
}
