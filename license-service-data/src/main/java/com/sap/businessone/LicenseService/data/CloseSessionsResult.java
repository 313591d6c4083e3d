/*
 * JAXB result for closing several sessions; it adds no fields to LicenseResult.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloseSessionsResult extends LicenseResult {

}
