/*
 * JAXB result of a user license lookup: the module string plus a primitive connected flag that
 * reads false when its element is absent.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetUserLicenseInfoResult extends LicenseResult {

	public String pModules;

	public boolean pbIsConnected;
}
