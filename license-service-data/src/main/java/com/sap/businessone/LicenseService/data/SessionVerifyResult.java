/*
 * JAXB result of a session check, returning the string pSessionIdE beside the LicenseResult
 * fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionVerifyResult extends LicenseResult {

	public String pSessionIdE;

}
