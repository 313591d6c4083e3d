/*
 * JAXB root element carrying a user name and a long lSessionID, both bound directly from public
 * fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UnLockServerParam {
	public String User;
	public long lSessionID;
}
