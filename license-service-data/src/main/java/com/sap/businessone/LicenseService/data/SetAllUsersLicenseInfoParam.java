/*
 * JAXB root element carrying a user name and a UsersLicInfo string, both bound straight from
 * public fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SetAllUsersLicenseInfoParam {
	public String User;
	public String UsersLicInfo;
}
