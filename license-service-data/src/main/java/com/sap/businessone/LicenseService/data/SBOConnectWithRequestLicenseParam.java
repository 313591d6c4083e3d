/*
 * JAXB request body joining a connect call and a license request. It holds every SBOConnectParam
 * field plus CmpLocalization and CmpVersion, whose element names lack the s prefix used in
 * RequestNamedLicensesParam.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SBOConnectWithRequestLicenseParam {

	public String User;

	public String Company;

	public String PCName;

	public String winUser;

	public long winSessionID; 

	public long lDate;

	public String sInstallNo;

	public long lIntension;

	public String AddtionInfo;

	public String CmpLocalization;

	public String CmpVersion;

}
