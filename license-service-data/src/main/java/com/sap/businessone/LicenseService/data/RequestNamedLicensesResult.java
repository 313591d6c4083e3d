/*
 * JAXB result of a named-license request, returning one string ModulesE beside the LicenseResult
 * fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestNamedLicensesResult extends LicenseResult {

	public String ModulesE;
}
