/*
 * JAXB root element extending LicenseResult with a hasChanged flag, which stays false unless it is
 * explicitly set.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SetSpecUsersLicenseInforResult extends LicenseResult{
	public boolean hasChanged;
}
