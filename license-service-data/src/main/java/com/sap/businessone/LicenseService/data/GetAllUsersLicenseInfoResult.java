/*
 * JAXB result returning license info for all users as one string in pUsersLicInfo, beside
 * LicenseResult's fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetAllUsersLicenseInfoResult extends LicenseResult {

	public String pUsersLicInfo;
}
