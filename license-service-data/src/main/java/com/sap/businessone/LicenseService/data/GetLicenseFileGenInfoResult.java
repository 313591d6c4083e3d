/*
 * JAXB result carrying license-file generation info as one string in sLicGenInfo, beside the
 * LicenseResult fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetLicenseFileGenInfoResult extends LicenseResult {

	public String sLicGenInfo;
}
