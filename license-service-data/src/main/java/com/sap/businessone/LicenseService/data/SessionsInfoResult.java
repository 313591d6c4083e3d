/*
 * JAXB root element extending LicenseResult with one extra string, SessionsInfoE, serialized
 * straight from the public field.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionsInfoResult extends LicenseResult{
	public String SessionsInfoE;
}
