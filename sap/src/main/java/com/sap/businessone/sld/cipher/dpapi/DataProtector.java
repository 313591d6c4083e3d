/*
 * Dispatches protect and unprotect to DPAPI on Windows and to a LinuxCipher elsewhere. The
 * constructor creates the LinuxCipher once and, if that fails, keeps the exception in setupError.
 * linuxCipher() rethrows it on each use, so the failure reaches the caller of protect or
 * unprotect.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.businessone.sld.cipher.util.OsUtils;

/**
 * Protects strings with the machine's cipher: the Windows DPAPI on Windows, the machine-id keyed
 * LinuxCipher elsewhere. The constructor never throws; a cipher that could not be set up reports
 * its failure on use.
 */
public class DataProtector {

    private final boolean local;

    private LinuxCipher linuxCipher;

    private LinuxCipher.LinuxCipherException setupError;

    public DataProtector(boolean local) {
        // local is passed on only to DPAPI.CryptProtectData.
        this.local = local;
        if (!OsUtils.isWindows()) {
            try {
                linuxCipher = new LinuxCipher();
            } catch (LinuxCipher.LinuxCipherException e) {
                setupError = e;
            }
        }
    }

    public byte[] protect(String input) throws Exception {
        if (OsUtils.isWindows()) {
            // The input is encoded as UTF-8 before protection.
            return DPAPI.CryptProtectData("", input.getBytes("UTF-8"), local);
        }
        return linuxCipher().encrypt(input);
    }

    public String unprotect(byte[] input) throws Exception {
        if (OsUtils.isWindows()) {
            return DPAPI.CryptUnprotectData(input, null);
        }
        return linuxCipher().decrypt(input);
    }

    private LinuxCipher linuxCipher() throws LinuxCipher.LinuxCipherException {
        if (linuxCipher == null) {
            throw setupError;
        }
        return linuxCipher;
    }
}
