package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

@Service(name = "cvrtcert")
public class ConvertCert extends BaseSLDService {
    private String p12Dir = null;

    private String x509Dir = null;

    private String keyName = null;

    private String keyPass = null;

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            // An odd count means some flag has no value. This is rejected before the loop reads
            // past the end.
            if (params.length % 2 != 0) {
                throw new Exception("Incompleted values, please make sure that each parameter has a value");
            }

            for (int i = 0; i < params.length; i++) {
                // get pfx file location
                if (params[i].equalsIgnoreCase("-p12dir")) {
                    i++;
                    p12Dir = params[i];
                }
                // get location for exported x.509 certificate
                else if (params[i].equalsIgnoreCase("-x509dir")) {
                    i++;
                    x509Dir = params[i];
                }
                // get the key's name stored in p12
                else if (params[i].equalsIgnoreCase("-keyname")) {
                    i++;
                    keyName = params[i];
                }
                // get the password for the specified key or the password of the
                // PFX certificate if key's name is null
                else if (params[i].equalsIgnoreCase("-keypass")) {
                    i++;
                    keyPass = params[i];
                }
                // invalid parameter
                else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            // -keyname is optional. Without it, processService exports the first alias found in
            // the store.
            if (p12Dir == null || x509Dir == null || keyPass == null) {
                throw new Exception("Please make sure that all required parameters are completed");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean convertP12ToX509() throws Exception {
        try {
            // Runs keytool from the running JRE's bin directory. keyPass is used as the PKCS12
            // store password. keytool's failure, such as a wrong password or alias, fails the
            // conversion.
            Process keytool = Runtime.getRuntime().exec(
                    new String[] {
                            System.getProperty("java.home") + System.getProperty("file.separator") + "bin"
                                    + System.getProperty("file.separator") + "keytool", "-exportcert", "-alias",
                            keyName, "-file", x509Dir, "-keystore", p12Dir, "-storepass", keyPass, "-storetype",
                            "PKCS12"});
            if (keytool.waitFor() != 0) {
                throw new Exception("keytool failed to export the certificate, exit status " + keytool.exitValue());
            }
        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    private boolean exportFirstKey() throws Exception {
        try {
            // get the keys' names by key store
            KeyStore p12KeyStore = KeyStore.getInstance("pkcs12");
            // keyPass opens the whole PKCS12 store here, not a single key.
            FileInputStream p12In = new FileInputStream(p12Dir);
            try {
                p12KeyStore.load(p12In, keyPass.toCharArray());
            } finally {
                p12In.close();
            }
            Enumeration<String> aliasList = p12KeyStore.aliases();

            // Only the first alias in the store's enumeration order is used.
            if (aliasList.hasMoreElements()) {
                keyName = aliasList.nextElement();
            }

            // An empty store leaves keyName null.
            if (keyName == null) {
                throw new Exception("There is no key in this certificate");
            }

            convertP12ToX509();
        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    @Override
    public boolean processService() throws Exception {
        try {
            // if key's name is null, convert the first key in p12 to x509
            if (keyName != null) {
                return convertP12ToX509();
            } else {
                return exportFirstKey();
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
