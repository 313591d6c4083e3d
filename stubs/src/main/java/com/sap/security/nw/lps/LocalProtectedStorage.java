package com.sap.security.nw.lps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the local protected storage library (com.sap.security.nw.lps), which can't be had.
 * It protects data with AES-256/GCM under a random key of its own per store name. The key is made
 * on first use and kept in the file &lt;store name&gt;.key in the folder named by the system
 * property {@value #KEY_DIR_PROPERTY} (default: .lps in the user's home folder), readable by its
 * owner only.
 * A protected blob is: one byte n (0 or 1), n filler bytes, the 12-byte IV, the cipher text with
 * its tag; n is chosen so that the blob's length is never a multiple of 16.
 */
public class LocalProtectedStorage {

    public static final String KEY_DIR_PROPERTY = "lps.keyDir";

    private static final int IV_LENGTH = 12;

    private static final Map<String, LocalProtectedStorage> STORES = new HashMap<String, LocalProtectedStorage>();

    private final SecretKeySpec key;

    private final SecureRandom random = new SecureRandom();

    private LocalProtectedStorage(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public static synchronized LocalProtectedStorage getInstance(String storeName) {
        LocalProtectedStorage store = STORES.get(storeName);
        if (store == null) {
            store = new LocalProtectedStorage(loadKey(storeName));
            STORES.put(storeName, store);
        }
        return store;
    }

    /**
     * The second argument is not used by this stand-in.
     */
    public LPSProtectResult protectData(byte[] data, String s) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            int filler = (1 + IV_LENGTH + sealed.length) % 16 == 0 ? 1 : 0;
            ByteBuffer blob = ByteBuffer.allocate(1 + filler + IV_LENGTH + sealed.length);
            blob.put((byte) filler).put(new byte[filler]).put(iv).put(sealed);
            return new LPSProtectResult(blob.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Protecting the data failed", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the data was not protected by this store or was changed
     */
    public LPSUnprotectResult unprotectData(byte[] data) {
        int start = data.length > 0 ? 1 + data[0] : 0;
        if (data.length == 0 || data[0] < 0 || data[0] > 1 || data.length < start + IV_LENGTH + 16) {
            throw new IllegalArgumentException("Not data protected by this storage");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, start, IV_LENGTH));
            return new LPSUnprotectResult(cipher.doFinal(data, start + IV_LENGTH, data.length - start - IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The protected data can't be read with this storage's key", e);
        }
    }

    private static byte[] loadKey(String storeName) {
        Path dir = Paths.get(System.getProperty(KEY_DIR_PROPERTY, System.getProperty("user.home") + "/.lps"));
        Path file = dir.resolve(storeName + ".key");
        try {
            Files.createDirectories(dir);
            if (!Files.exists(file)) {
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);
                Path tmp = Files.createTempFile(dir, storeName, ".tmp");
                try {
                    try {
                        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
                    } catch (UnsupportedOperationException e) {
                        // not a POSIX file system
                    }
                    Files.write(tmp, key);
                    Files.move(tmp, file);
                } catch (FileAlreadyExistsException e) {
                    // made meanwhile by another process: use that one
                } finally {
                    Files.deleteIfExists(tmp);
                }
            }
            byte[] key = Files.readAllBytes(file);
            if (key.length != 32) {
                throw new IllegalStateException("Not a key file: " + file);
            }
            return key;
        } catch (IOException e) {
            throw new IllegalStateException("The key file " + file + " can't be used", e);
        }
    }
}
