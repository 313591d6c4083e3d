/*
 * JAXB result of a logged-in check: a flag that reads false when unset, plus lock details beyond
 * LicenseResult.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckIsLoginedResult extends LicenseResult {

	public boolean IsLogined;

	public String LockIP;

	public String LockPC;
}
