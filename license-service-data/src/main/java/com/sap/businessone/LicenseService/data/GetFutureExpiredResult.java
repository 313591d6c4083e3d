/*
 * JAXB result of a future-expiry query, returning the module list as one string in pModules.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetFutureExpiredResult extends LicenseResult {
	
	public String pModules;
}
