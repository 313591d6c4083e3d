/*
 * JAXB request body for a BIGS license request: user, company, machine and installation strings
 * plus numeric lNum and lDate fields, each bound to its own XML element.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetBIGSLicenseParam {

	public String User;

	public String Company;

	public String PCName;

	public long lNum;

	public long lDate;

	public String sInstallNo;

	public String AddtionInfo;

}
