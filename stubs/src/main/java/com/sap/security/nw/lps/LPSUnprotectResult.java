package com.sap.security.nw.lps;

/**
 * Stand-in for the result of an unprotect call of the local protected storage library (see
 * LocalProtectedStorage): the plain bytes.
 */
public class LPSUnprotectResult {

    public byte[] unprotdata;

    LPSUnprotectResult(byte[] unprotdata) {
        this.unprotdata = unprotdata;
    }
}
