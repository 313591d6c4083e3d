/*
 * Encrypts or decrypts one command-line value and returns the result in ReturnContent. parseParams
 * picks an Action and a value from the flags. processService runs the static process method and
 * strips line separators from its output. Depending on the action, process calls CipherUtils or
 * the LocalProtectedStorage instance, and protected bytes are returned as Base64.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.businessone.sld.cipher.util.CipherUtils;
import com.sap.security.nw.lps.LPSProtectResult;
import com.sap.security.nw.lps.LPSUnprotectResult;
import com.sap.security.nw.lps.LocalProtectedStorage;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

@Service(name = "encrypt")
final class Encryption extends BaseSLDService {

    private enum Action {NONE, ENCRYPT, ENCRYPT64, ENCRYPT_LPS, DECRYPT, ENCRYPT_STATICKEY}
	
	private Action action = Action.NONE;
	private String value = "";
	
	@Override
	public void parseParams(String[] args) throws Exception {
		// The loop stops before the last argument, so args[i+1] always exists. A flag in the last
		// position is ignored, unknown flags are skipped, and when several flags are given the
		// last one wins.
		for(int i=0; i<args.length-1; i++) {
			if(args[i].startsWith("-")) {
				switch (args[i]) {
				case "-plaintext":
					action = Action.ENCRYPT;
					value = args[i+1];
					break;
				case "-base64text":
					action = Action.ENCRYPT64;
					value = args[i+1];
					break;
				case "-unprotectedtext":
					action = Action.ENCRYPT_LPS;
					value = args[i+1];
					break;
				case "-ciphertext":
					action = Action.DECRYPT;
					value = args[i+1];
					break;
				case "-statictext":
					action = Action.ENCRYPT_STATICKEY;
					value = args[i+1];
					break;
				}
			}
		}
		// value starts out empty, so having no recognised flag, or giving a flag an empty value,
		// fails here before the action check.
		if(value.isEmpty()) {
			throw new Exception("Incompleted values, please make sure that each parameter has a value");
		}
		
		if(action == Action.NONE) {
			throw new Exception("Please make sure that all required parameters are completed");
		}
	}

	@Override
	public boolean processService() throws Exception {
		// Removing the platform line separator keeps the returned text on a single line.
		returnMap.put("ReturnContent", process(action, value).replace(System.getProperty("line.separator"),""));
		return true;
	}
	
	private static String process(final Action action, final String value) {
        // The LocalProtectedStorage logger is limited to WARNING and above before any storage call
        // is made.
        Logger.getLogger(LocalProtectedStorage.class.getName()).setLevel(Level.WARNING);
        
        switch (action) {
        case ENCRYPT:
            return CipherUtils.encrypt(value);
        case ENCRYPT64:
            return CipherUtils.encryptBase64(value);
        case ENCRYPT_LPS: {
            final LocalProtectedStorage lps = LocalProtectedStorage.getInstance("SBOSecureStorage");
            final LPSProtectResult pResult = lps.protectData(value.getBytes(), "");
            return Base64.getEncoder().encodeToString(pResult.protdata);
        }
        case DECRYPT: {
            String decrypted = CipherUtils.decrypt(value);
            // Fall back to LPS when the cipher utility yields nothing
            if (decrypted.trim().isEmpty()) {
                final LocalProtectedStorage lps = LocalProtectedStorage.getInstance("SBOSecureStorage");
                final LPSUnprotectResult upResult = lps.unprotectData(Base64.getDecoder().decode(value));
                decrypted = new String(upResult.unprotdata);
            }
            return decrypted;
        }
        case ENCRYPT_STATICKEY:
            return CipherUtils.staticEncrypt(value);
        default:
            throw new IllegalArgumentException(action + " not supported!");
        }
    }
}
