/*
 * JAXB request body sending a message, with header and body strings, to the sessions listed in one
 * string.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SendMessagesParam {

	public String Sessions;

	public String Header;

	public String Body;
}
