/*
 * JAXB root element wrapping a single licRequest string, bound through field access without any
 * accessor methods.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SetSpecUsersLicenseInforParam {
	public String licRequest;
}
