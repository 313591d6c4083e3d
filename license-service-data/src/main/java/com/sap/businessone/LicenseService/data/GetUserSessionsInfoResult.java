/*
 * JAXB result returning a user's session info as one string in pRsltSessionsInfo, beside
 * LicenseResult's fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetUserSessionsInfoResult extends LicenseResult {

	public String pRsltSessionsInfo;
}
