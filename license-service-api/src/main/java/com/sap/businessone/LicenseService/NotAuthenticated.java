/*
 * Unchecked marker exception with no added state; two service methods declare it.
 */
package com.sap.businessone.LicenseService;

public class NotAuthenticated extends RuntimeException {

}
