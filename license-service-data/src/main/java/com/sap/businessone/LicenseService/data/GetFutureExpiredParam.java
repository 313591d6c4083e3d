/*
 * JAXB request body for a future-expiry query, giving a date as a long and an installation number.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetFutureExpiredParam {
	public long lFutureDate;

	public String sInstallNo;
}
