/*
 * JAXB result listing connection status as one string in Connections, alongside the inherited
 * LicenseResult fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetAllConnectionStatusResult extends LicenseResult {
	
	public String Connections;
}
