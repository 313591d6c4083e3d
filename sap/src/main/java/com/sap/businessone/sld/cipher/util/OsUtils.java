/*
 * Decides once, at class initialization, whether the JVM runs on Windows, and caches the answer
 * for isWindows.
 */
package com.sap.businessone.sld.cipher.util;

import org.apache.commons.lang.StringUtils;

/**
 * @brief Utility class for OS specific logic
 */
public class OsUtils {

    /**
     * Return <code>true</code> if current OS is Windows or the OS name is
     * unknown, <code>false</code> otherwise.
     */
    public static boolean isWindows() {
        return isWindows;
    }

    private static boolean isWindows = initWindows();

    private static boolean initWindows() {
        boolean ret = true;
        String os = System.getProperty("os.name");
        // A missing or blank os.name counts as Windows; otherwise the prefix test is
        // case-sensitive.
        if (StringUtils.isNotBlank(os)) {
            ret = os.startsWith("Windows"); // NOSONAR
        }
        return ret;
    }
}
