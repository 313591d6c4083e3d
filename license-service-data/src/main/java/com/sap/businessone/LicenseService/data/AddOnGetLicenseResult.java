/*
 * JAXB result of an add-on license lookup, adding session and lock fields to those inherited from
 * LicenseResult; each field name becomes its XML element name.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddOnGetLicenseResult extends LicenseResult {

	public long plSessionID;

	public String SessionE;

	public String LockIP;

	public String LockPC;

	public String LockProcessName;

	public String LockProcessID;
}
