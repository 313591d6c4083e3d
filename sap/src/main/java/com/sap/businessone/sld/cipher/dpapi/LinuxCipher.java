/*
 * Encrypts strings to bytes and back with AES under a 16-byte key taken from a seed, which
 * defaults to the first line of the D-Bus machine id file. The constructor does all the key work
 * once: the seed's bytes go through SLDDeriveKey, and its 40-byte result goes to SBODeriveKey,
 * which cuts a 128-bit key. encrypt and decrypt then re-initialise one shared Cipher on every
 * call, so one instance must not be used by two threads at once. Every failure is rethrown as
 * LinuxCipherException.
 */
package com.sap.businessone.sld.cipher.dpapi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provide 128bit AES encryption/de-cryption with a key derived from
 * the machine id (/var/lib/dbus/machine-id).
 */
public class LinuxCipher {
    public class LinuxCipherException extends Exception {
        /**
         * Default serial UID
         */
        private static final long serialVersionUID = -2464079070563998719L;

        public LinuxCipherException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private byte[] hwKey = null;
    private final static String CIPHER_TAG = "AES";
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA-1";
    private Key cipherKey;
    private Cipher cipher;

    public LinuxCipher() throws LinuxCipherException {
        this(null);
    }

    /**
     * Keyed by the given seed instead of the machine id when seed is not null.
     */
    public LinuxCipher(String seed) throws LinuxCipherException {
        try {
            if (seed == null) {
                seed = readSeed();
            }
            // seed.getBytes uses the platform default charset. An empty machine id file gives a
            // null seed, which fails here with NullPointerException and is wrapped below.
            hwKey = SBODeriveKey(SLDDeriveKey(seed.getBytes()), getKeyLength());

            cipherKey = new SecretKeySpec(hwKey, CIPHER_TAG);
            // Only the algorithm is named, so the provider's default AES mode and padding apply to
            // both directions.
            cipher = Cipher.getInstance(CIPHER_TAG);
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }

    }

    public byte[] encrypt(String input) throws LinuxCipherException {
        byte[] data = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
            data = cipher.doFinal(input.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }

        return data;
    }

    public String decrypt(byte[] input) throws LinuxCipherException {
        String output = null;

        try {
            // Input must come from encrypt under the same seed; anything else throws from doFinal
            // or yields meaningless text.
            cipher.init(Cipher.DECRYPT_MODE, cipherKey);
            byte[] data = cipher.doFinal(input);
            output = new String(data);
        } catch (Exception e) {
            throw new LinuxCipherException(e.getMessage(), e);
        }

        return output;
    }

    static void main(String[] args) {

    }

    // Derives an Output Key according to a Parameter Key: the MD5 hash is
    // mixed into 0x5C/0x36 pads, each pad is hashed with SHA-1 and the two
    // digests are interleaved byte by byte
    public static byte[] SLDDeriveKey(byte[] plainData) throws NoSuchAlgorithmException {

        ByteBuffer buffer = ByteBuffer.allocate(128);

        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);

        byte[] step1 = new byte[64];
        byte[] step2 = new byte[64];

        // Both 64-byte pads take the 16 MD5 bytes in positions 0 to 15 only; positions 16 to 63
        // keep the plain pad value.
        for (int i = 0; i < 64; i++) {
            step1[i] = 0x5C;
            step2[i] = 0x36;
            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        digest = MessageDigest.getInstance(SHA1);

        step1 = digest.digest(step1);
        step2 = digest.digest(step2);

        // step1[i] lands at key[2i] and step2[i] at key[2i+1], giving 40 bytes from two 20-byte
        // SHA-1 digests.
        for (int i = 0; i < step1.length; i++) {
            buffer.put(step1[i]);
            buffer.put(step2[i]);
        }

        buffer.position(0);

        byte[] key = new byte[step1.length * 2];
        buffer.get(key);
        return key;
    }

    // Derive an output key with a defined length from a parameter key
    public static byte[] SBODeriveKey(byte[] plainData, int keyBitLength) throws NoSuchAlgorithmException {

        ByteBuffer buffer = ByteBuffer.allocate(128);

        MessageDigest digest = MessageDigest.getInstance(MD5);
        byte[] hashedVal = digest.digest(plainData);

        // Rounds bits up to whole bytes: 128 gives 16, 129 gives 17.
        int byteLen = (keyBitLength + 7) / 8;

        byte[] step1 = new byte[64];
        byte[] step2 = new byte[64];

        for (int i = 0; i < 64; i++) {
            step1[i] = 0x36;
            step2[i] = 0x5C;
            if (i < hashedVal.length) {
                step1[i] ^= hashedVal[i];
                step2[i] ^= hashedVal[i];
            }
        }

        // Pads are swapped relative to SLDDeriveKey, and digest is still the MD5 instance, so this
        // writes two 16-byte MD5 digests. A 128-bit request keeps only the first one.
        buffer.put(digest.digest(step1));
        buffer.put(digest.digest(step2));

        // Up to 32 bytes come from the digests; more come from the buffer's zero fill, and more
        // than 128 throws BufferUnderflowException.
        byte[] key = new byte[byteLen];

        buffer.position(0);

        buffer.get(key);

        return key;
    }

    /**
     * Reads only the first line; a missing file throws FileNotFoundException and an empty file
     * returns null.
     */
    private String readSeed() throws IOException {
        String content = "";

        File file = new File("/var/lib/dbus/machine-id");

        BufferedReader input = new BufferedReader(new FileReader(file));

        content = input.readLine();

        input.close();

        return content;
    }

    private static int getKeyLength() {
        return 128;
    }

}
