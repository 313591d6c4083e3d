/*
 * JAXB root element extending LicenseResult with a pConnectedUser string; field access means no
 * getters or setters are needed.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SetAllUsersLicenseInfoResult extends LicenseResult{
	public String pConnectedUser;
}
