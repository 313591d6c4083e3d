/*
 * JAXB request body for an add-on license lookup. Each public field maps to an XML element of the
 * same name, so renaming a field changes the wire format. The boxed CheckAddon stays null when its
 * element is absent.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddOnGetLicenseParam {

	public String Identifier;  

	public String User;

	public String Company;

	public String PCName;

	public long lDate;

	public String sInstallNo;

	public String AddtionInfo;

	public Boolean CheckAddon;

	public long AddonType;
}
