package com.sap.b1.sld.client.crypto;

import com.sap.b1.sld.client.exception.SLDServiceException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the service-user token that the SLD hands out, with a triple DES key derived from the
 * session id of the logon that fetched it.
 */
public class DKeyBaseService {

	/**
	 * @param cipherPassword the Base64 token
	 * @param sessionId the JSESSIONID of the session that fetched the token
	 * @param encryptAlgorithm the SLD's encrypt_algorithm; triple DES is the only one known, so it
	 *            is not consulted
	 */
	public static String getDecryptedPassword(String cipherPassword, String sessionId, String encryptAlgorithm) {
		try {
			byte[] plain = decrypt(Base64.getMimeDecoder().decode(cipherPassword), sessionId);
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			throw new SLDServiceException("Failed to decrypt the service user token", e);
		}
	}

	// decrypts a token with a triple DES key derived from the session id
	private static byte[] decrypt(byte[] cipherText, String sessionId) throws Exception {
		byte[] key = SBODeriveKey(SLDDeriveKey(sessionId.getBytes("UTF-8")), 192);
		SecretKeySpec sessionKeySpec = new SecretKeySpec(key, "DESede");
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
		return cipher.doFinal(cipherText);
	}

	private static byte[] SBODeriveKey(byte[] plainData, int keyBitLength) throws NoSuchAlgorithmException {

		ByteBuffer buffer = ByteBuffer.allocate(128);
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] hashedVal = digest.digest(plainData);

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
		buffer.put(digest.digest(step1));
		buffer.put(digest.digest(step2));
		byte[] key = new byte[byteLen];
		buffer.position(0);
		buffer.get(key);
		return key;
	}

	private static byte[] SLDDeriveKey(byte[] plainData) throws NoSuchAlgorithmException {

		ByteBuffer buffer = ByteBuffer.allocate(128);

		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] hashedVal = digest.digest(plainData);

		byte[] step1 = new byte[64];
		byte[] step2 = new byte[64];
		for (int i = 0; i < 64; i++) {
			step1[i] = 0x5C;
			step2[i] = 0x36;
			if (i < hashedVal.length) {
				step1[i] ^= hashedVal[i];
				step2[i] ^= hashedVal[i];
			}
		}
		digest = MessageDigest.getInstance("SHA-1");
		step1 = digest.digest(step1);
		step2 = digest.digest(step2);
		// interleave the bytes of both digests
		for (int i = 0; i < step1.length; i++) {
			buffer.put(step1[i]);
			buffer.put(step2[i]);
		}

		buffer.position(0);
		byte[] key = new byte[step1.length * 2];
		buffer.get(key);

		return key;
	}
}
