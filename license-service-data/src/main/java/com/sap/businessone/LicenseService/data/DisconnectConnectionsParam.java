/*
 * JAXB request body carrying the sessions whose connections are to be dropped, as one string.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DisconnectConnectionsParam {

	public String Sessions;
}
