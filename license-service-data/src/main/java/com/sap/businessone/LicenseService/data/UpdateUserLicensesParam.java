/*
 * JAXB root element bundling a user name, a long lDate, sCmpVersion and sCmpLocalization strings,
 * and a long lSessionID.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateUserLicensesParam {
	public String User;
	public long lDate;
	public String sCmpVersion;
	public String sCmpLocalization;
	public long lSessionID;
}
