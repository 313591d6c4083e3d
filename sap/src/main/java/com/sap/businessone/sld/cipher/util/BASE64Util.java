/*
 * Static BASE64 conversions between byte arrays and text through commons-codec's Base64. The two
 * decoders differ only in whether the decoded bytes are turned into a UTF-8 string.
 */
package com.sap.businessone.sld.cipher.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * BASE64 conversions for the cipher texts; decoding is lenient (line breaks are skipped).
 */
public class BASE64Util {

    public static String convertToBASE64(byte[] data) {
        return Base64.encodeBase64String(data);
    }

    /**
     * Decodes BASE64 and reads the bytes as UTF-8 text.
     */
    public static String convertFromBASE64(String input) {
        return new String(Base64.decodeBase64(input), StandardCharsets.UTF_8);
    }

    public static byte[] convertFromBASE64toByteArray(String input) {
        return Base64.decodeBase64(input);
    }
}
