/*
 * JAXB result of a module-existence check; the primitive isExist reads false when its element is
 * absent.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IsLicenseModuleExistResult extends LicenseResult {

	public boolean isExist;
}
