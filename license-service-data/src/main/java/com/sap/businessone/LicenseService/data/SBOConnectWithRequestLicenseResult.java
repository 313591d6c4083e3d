/*
 * JAXB result of a combined connect and license request, returning both SessionE and ModulesE
 * strings beside LicenseResult's fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SBOConnectWithRequestLicenseResult extends LicenseResult {

	public String SessionE;

	public String ModulesE;

}
