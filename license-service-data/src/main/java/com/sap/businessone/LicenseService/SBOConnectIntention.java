/*
 * Declares three connect intentions; their declaration order fixes each constant's ordinal()
 * value.
 */
package com.sap.businessone.LicenseService;

public enum SBOConnectIntention
{
	Intent_Try,
	Intent_Connect,
	Intent_Connect_TestComp;
}
