/*
 * Declares package-private native bindings for Windows DPAPI protection, unprotection and key
 * generation. The static block loads their library when the class is initialized, so the library
 * is bound before any native method is reached.
 */
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.businessone.sld.cipher.util.LibraryLoader;

/**
 * Native bindings to the Windows DPAPI library.
 */
class DPAPI {

    private static final String DPAPI_DLL = "jdpapi-1.0";

    static {
        // A load failure here surfaces as ExceptionInInitializerError, and later uses of the class
        // fail with NoClassDefFoundError.
        loadLibrary();
    }

    private static void loadLibrary() {
        LibraryLoader libLoader = new LibraryLoader();
        libLoader.loadLibrary(DPAPI_DLL);
    }

    /**
     * Call the Windows' DPAPI api to encrypt the raw data.
     */
    static native byte[] CryptProtectData(String description, byte[] plainData, boolean local);

    /**
     * encryptedData here is the return value from the function
     * CryptProtectData(), and entropy is the extra entropy provided in that
     * call.
     */
    static native String CryptUnprotectData(byte[] encryptedData, byte[] entropy);

    /**
     * Generate a key in the native library.
     */
    static native String GenerateKey();

}
