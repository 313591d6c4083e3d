/*
 * JAXB result of a BIGS license request, returning one string pSessionsE beside the LicenseResult
 * fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetBIGSLicenseResult extends LicenseResult {

	public String pSessionsE;
}
