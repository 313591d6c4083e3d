/*
 * JAXB request body for named licenses: a user string, date and session id as longs, and company
 * localization and version strings.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestNamedLicensesParam {

	public String User;

	public long lDate;
	
	public long lSessionID;

	public String sCmpLocalization;

	public String sCmpVersion;
}
