/*
 * JAXB result of a session poll, returning one string RetE beside the LicenseResult fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PollSessionResult extends LicenseResult {

	public String RetE;
}
