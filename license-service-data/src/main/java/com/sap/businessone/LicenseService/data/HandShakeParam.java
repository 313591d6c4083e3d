/*
 * JAXB request body opening a handshake with a numeric algorithm selector and a public key string.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HandShakeParam {

	public long algorithm;

	public String publicKey;
}
