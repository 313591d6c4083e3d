/*
 * JAXB result of identifier creation; the new identifier comes back in pIdentifier beside the
 * LicenseResult fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateIdentifierResult extends LicenseResult{

	public String pIdentifier;		//[out]
}
