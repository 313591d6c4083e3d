/*
 * JAXB request body for a logged-in check, with user, company, machine and Windows session fields,
 * each bound to a same-named XML element.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckIsLoginedParam {

	public String User;

	public String Company;

	public String PCName;

	public String winUser;

	public long winSessionID; 

	public String sInstallNo;

	public long lIntension;

	public String AddtionInfo;
}
