/*
 * JAXB root element that declares no fields, so its XML carries only what LicenseResult
 * contributes.
 */
package com.sap.businessone.LicenseService.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UnLockServerResult extends LicenseResult{
}
