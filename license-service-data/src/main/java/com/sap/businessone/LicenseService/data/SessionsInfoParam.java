/*
 * JAXB root element holding a user name, a long lDate and a SessionsInfo string, all bound by
 * field.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionsInfoParam {
	public String User;
	public long lDate;
	public String SessionsInfo;

}
