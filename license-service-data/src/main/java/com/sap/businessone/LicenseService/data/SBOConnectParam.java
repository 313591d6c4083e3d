/*
 * JAXB request body for a connect call: user, company, machine and Windows identity, a date,
 * installation number, lIntension code and extra info, each its own XML element.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SBOConnectParam {

	public String User;

	public String Company;

	public String PCName;

	public String winUser;

	public long winSessionID; 

	public long lDate;

	public String sInstallNo;

	public long lIntension;

	public String AddtionInfo;
}
