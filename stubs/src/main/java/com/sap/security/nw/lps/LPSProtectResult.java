package com.sap.security.nw.lps;

/**
 * Stand-in for the result of a protect call of the local protected storage library (see
 * LocalProtectedStorage): the protected bytes.
 */
public class LPSProtectResult {

    public byte[] protdata;

    LPSProtectResult(byte[] protdata) {
        this.protdata = protdata;
    }
}
