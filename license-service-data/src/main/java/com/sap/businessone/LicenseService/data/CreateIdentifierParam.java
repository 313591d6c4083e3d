/*
 * JAXB request body for creating an identifier, giving the add-on and installation number as
 * strings.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateIdentifierParam {
	
	public String Addon;
	
	public String sInstallNo;
}
