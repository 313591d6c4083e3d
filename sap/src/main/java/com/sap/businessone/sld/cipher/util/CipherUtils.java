/*
 * Static helpers that turn strings into BASE64 cipher text and back through one shared
 * DataProtector. A machine-independent variant uses LinuxCipher with a fixed seed. None of them
 * throws: every failure is logged, its stack trace printed, and an empty string returned.
 */
package com.sap.businessone.sld.cipher.util;

import com.sap.businessone.sld.cipher.dpapi.DataProtector;
import com.sap.businessone.sld.cipher.dpapi.LinuxCipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts strings through the DataProtector and BASE64
 * encoding.
 */
public class CipherUtils {

    private static Logger logger = LoggerFactory.getLogger(CipherUtils.class);

    /**
     * Created once at class load and shared by all callers of encrypt, encryptBase64 and decrypt.
     */
    private static DataProtector protector = new DataProtector(true);

    /**
     * Seed of the machine-independent key of staticEncrypt: LinuxCipher's AES key derivation fed
     * with this text instead of the machine id. Its output is readable on any machine that knows
     * this seed; it is not compatible with cipher texts made by other tools.
     */
    private static final String STATIC_KEY_SEED = "SLDInstallerTool static key";

    /**
     * Encrypt raw password to the cipher text
     * 
     * @param input
     * @return empty String if failed, base64 encoding encrypted data/cipher
     *         text
     */
    public static String encrypt(final String input) {
        String output = "";
        try {
            // protect receives the raw string, and its byte result is what gets BASE64-encoded.
            output = BASE64Util.convertToBASE64(protector.protect(input));
        } catch (Exception e) {
            logger.error("CipherUtils.encrypt:", e);
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Encrypt base64 encoding'ed password to the cipher text
     * 
     * @param input
     *            base64 encoding'ed password to be encrypted
     * @return empty String if failed, base64 encoding encrypted data/cipher
     *         text
     */
    public static String encryptBase64(final String input) {
        String output = "";
        try {
            // The input is decoded back to plain text first, so protect receives the same kind of
            // input as in encrypt.
            String unBasedInput = BASE64Util.convertFromBASE64(input);
            output = BASE64Util.convertToBASE64(protector.protect(unBasedInput));
        } catch (Exception e) {
            logger.error("CipherUtils.encryptBase64:", e);
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Decrypt cipher text via dpapi provider;
     * 
     * @param input
     * @return empty String if failed, the decrypted text otherwise
     */
    public static String decrypt(String input) {
        String output = "";
        try {
            // Rule out line breaks and spaces around the BASE64 data; the
            // '+' symbol is kept
            input = input.replace("\r", "");
            input = input.replace("\n", "");
            input = input.replace(" ", "");

            output = protector.unprotect(BASE64Util.convertFromBASE64toByteArray(input));

        } catch (Exception e) {
            logger.error("CipherUtils.decrypt:", e);
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Encrypt raw text with the machine-independent static key
     * 
     * @param input
     * @return empty String if failed, base64 encoding encrypted data/cipher
     *         text
     */
    public static String staticEncrypt(final String input) {
        String output = "";
        try {
            // A new LinuxCipher is built on every call, so key derivation runs each time. The
            // result does not depend on the machine id file.
            output = BASE64Util.convertToBASE64(new LinuxCipher(STATIC_KEY_SEED).encrypt(input));
        } catch (Exception e) {
            logger.error("CipherUtils.staticEncrypt:", e);
            e.printStackTrace();
        }
        return output;
    }

}
