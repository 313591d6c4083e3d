/*
 * Turns an SLD token into plain text in three steps. The token is decoded from MIME Base64, then
 * decrypted with triple DES in CBC mode with PKCS5 padding, under a 192-bit key derived in two
 * LinuxCipher steps from the session id's UTF-8 bytes. The result is read back as UTF-8. Any
 * failure on the way, such as a session id that does not match the token, surfaces as an
 * SLDServiceException.
 */
package com.sap.b1.sld.client.crypto;

import com.sap.b1.sld.client.exception.SLDServiceException;
import com.sap.businessone.sld.cipher.dpapi.LinuxCipher;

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
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
			// inside the token.
			byte[] plain = decrypt(Base64.getMimeDecoder().decode(cipherPassword), sessionId);
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			throw new SLDServiceException("Failed to decrypt the service user token", e);
		}
	}

	// decrypts a token with a triple DES key derived from the session id, as LinuxCipher derives its key
	private static byte[] decrypt(byte[] cipherText, String sessionId) throws Exception {
		// 192 bits is 24 bytes, the key length DESede expects.
		byte[] key = LinuxCipher.SBODeriveKey(LinuxCipher.SLDDeriveKey(sessionId.getBytes("UTF-8")), 192);
		SecretKeySpec sessionKeySpec = new SecretKeySpec(key, "DESede");
		// The IV is eight zero bytes, one DES block.
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, sessionKeySpec, iv);
		return cipher.doFinal(cipherText);
	}
}
