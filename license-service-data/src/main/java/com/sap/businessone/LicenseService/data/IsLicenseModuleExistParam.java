/*
 * JAXB request body for a module-existence check; the field sInstallNO, with a capital O, is also
 * its XML element name.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsLicenseModuleExistParam {

	public String sInstallNO;

	public long moduleType;
}
