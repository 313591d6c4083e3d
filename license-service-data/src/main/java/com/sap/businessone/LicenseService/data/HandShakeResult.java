/*
 * JAXB result of a handshake; the session key string comes back in sessionKey beside the
 * LicenseResult fields.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HandShakeResult extends LicenseResult {

	public String sessionKey;			//[out]
}
