/*
 * Reads an XML configuration file from disk. From the node named "SAP Business One" it takes the
 * license server address, its protocol, an on-demand flag, an optional SLD address and a Base64
 * X.509 certificate. From the node named "Licence Server" it takes the decrypted service user and
 * password. A caller constructs the parser, may call setConfigFile, calls doParse and then reads
 * the getters. The default path is resolved once at class load from the Tomcat home. Parse errors
 * are only logged, and a certificate file is used when none was read.
 */
package com.sap.businessone.saml2.sp.configuration;

import com.sap.b1.sld.common.utils.Assert;
import com.sap.businessone.sld.cipher.util.OsUtils;
import com.sap.businessone.sld.cipher.util.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class B1LocalMachineParser {

    private static final Logger logger = LoggerFactory.getLogger(B1LocalMachineParser.class);
    private static final String SBONODENAME = "SAP Business One";
    private static final String LSLEAFNAME = "LicenseServer";
    private static final String LSLEAFPROTOCOL = "LicenseServerProtocol";
    private static final String CERTLEAFNAME = "X509";
    private static final String LSNODENAME = "Licence Server";
    private static final String SULEAFNAME = "ServiceUserName";
    private static final String SPLEAFNAME = "ServicePassword";
    private static final String ISONDEMAND = "IsOnDemand";

    private static final String SLDADDRESS = "SLDAddress";
    private static final String DEF_CONFIG_FILE_NAME = "b1-local-machine.xml";
	/**
	 * Read once at class load; if the property is unset, string concatenation puts the text "null"
	 * at the start of every path built from it.
	 */
	private static String BASE_HOME = System.getProperty("catalina.home");
    /**
     * Resolved once by the static block below; each new parser starts with this path.
     */
    private static String defConfigFile;

    //static member to find default config file
    static {
    	setDefaultConfigFile();
    }

    // member to hold the location of local conf file
    private String fileWithPath;

    private String sldAddress = null;

    private String serviceUser;
    private String serviceUserPass;
    private boolean isOnDemand = false;

    private X509Certificate idpCert;


    /**
     * On Windows it tries <home>/../Conf first and, if that file is missing, <home>/../../Conf,
     * without checking the second path; other systems use only the first. For example, home
     * C:\B1\Tomcat gives C:\B1\Tomcat\..\Conf\b1-local-machine.xml.
     */
    private static void setDefaultConfigFile() {
		if ( OsUtils.isWindows()) {
	    		defConfigFile =  BASE_HOME + File.separator + ".." + File.separator + "Conf" + File.separator + DEF_CONFIG_FILE_NAME;
			//check file exist
			boolean isFile = (new File (defConfigFile).exists());
			if (! isFile) {
				defConfigFile =  BASE_HOME + File.separator + ".." + File.separator + ".." + File.separator + "Conf" + File.separator + DEF_CONFIG_FILE_NAME;
			}
		} else  {
			defConfigFile =  BASE_HOME + File.separator + ".." + File.separator + "Conf" + File.separator + DEF_CONFIG_FILE_NAME;
		}
	}

    public B1LocalMachineParser() {
    		fileWithPath = defConfigFile;
    }

    public String getSLDAddress() {
        return sldAddress;
    }

    public String getServiceUser() {
        return serviceUser;
    }

    public String getServiceUserPass() {
        return serviceUserPass;
    }

    public X509Certificate getIDPCert() {
        return idpCert;
    }

    private void setSLDAddress(String sldInternalAddress) {
        String address = sldInternalAddress.toLowerCase();
        if (address.startsWith("http://") || address.startsWith("https://")) {
            sldAddress = address;
        } else {
            sldAddress = "https://" + address;
        }
    }

    /**
     * Requires a non-empty path. Results land in the fields behind the getters, and a later call
     * overwrites them with the values it reads.
     */
    public void doParse() {
        Assert.hasLength(fileWithPath, "The location of config file should NOT be null");
        if (logger.isDebugEnabled()) {
            logger.debug("config file: " + fileWithPath);
        }
        loadLocalConf(fileWithPath);
    }


    private void loadLocalConf(String confFile) {

        // These collect leaf values during the loop and are applied only after it, so the order of
        // leaves in the file does not matter.
        boolean isCorba = false;
        String configuredSLD = "";

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turns off external general and parameter entities for the DOM parser.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any DTD reference whose system id contains b1-conf.dtd is answered with empty
            // content, so that file need not exist. Any other reference returns null and gets the
            // parser's default resolution.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    if (systemId.contains("b1-conf.dtd")) {
                        return new InputSource(new StringReader(""));
                    } else {
                        return null;
                    }
                }
            });

            // The stream is closed in the finally block even when parsing throws.
            FileInputStream confIn = new FileInputStream(confFile);
            Document doc;
            try {
                doc = builder.parse(confIn);
            } finally {
                confIn.close();
            }

            // Scans every <node> element and matches its name attribute ignoring case. For each
            // matching leaf it reads the text of the first <value> child.
            NodeList nodes = doc.getElementsByTagName("node");
            int length = nodes.getLength();
            for (int i = 0; i < length; i++) {
                Node n = nodes.item(i);
                String name = n.getAttributes().getNamedItem("name").getNodeValue();
                if (SBONODENAME.equalsIgnoreCase(name)) {
                    NodeList leaf = ((Element) n).getElementsByTagName("leaf");
                    int llen = leaf.getLength();
                    for (int j = 0; j < llen; j++) {
                        Node ln = leaf.item(j);
                        String lname = ln.getAttributes().getNamedItem("name").getNodeValue();
                        if (LSLEAFNAME.equalsIgnoreCase(lname)) {
                            String url = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            setSLDAddress(url);
                        } else if (CERTLEAFNAME.equalsIgnoreCase(lname)) {
                            String idpCertificate = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            // A CertificateException is rethrown unchecked. The outer catch logs
                            // it, so leaves after the certificate are not read.
                            byte[] certRaw = Base64.decodeBase64(idpCertificate);
                            try {
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                                idpCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certRaw));
                            } catch (CertificateException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        else if (LSLEAFPROTOCOL.equalsIgnoreCase(lname)) {
                            String protocol = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            // Only the word CORBA, in any case, sets the flag; any other protocol
                            // clears it.
                            isCorba = "CORBA".equalsIgnoreCase(protocol);
                        }
                        else if (ISONDEMAND.equalsIgnoreCase(lname)) {
                            String ondemand = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            // Only "true", in any case, enables on-demand mode; any other text
                            // leaves it false.
                            isOnDemand = "true".equalsIgnoreCase(ondemand);
                        } else if (SLDADDRESS.equalsIgnoreCase(lname)) {
                            configuredSLD = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                        }
                    }
                } else if (LSNODENAME.equalsIgnoreCase(name)) {
                    NodeList leaf = ((Element) n).getElementsByTagName("leaf");
                    int llen = leaf.getLength();
                    for (int j = 0; j < llen; j++) {
                        Node ln = leaf.item(j);
                        String lname = ln.getAttributes().getNamedItem("name").getNodeValue();
                        // ServiceUserName is matched case-sensitively, unlike the other leaf
                        // names.
                        if (SULEAFNAME.equals(lname)) {
                            serviceUser = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            // The file holds this value encrypted; it is decrypted before it is
                            // stored, and the password below is handled the same way.
                            serviceUser = CipherUtils.decrypt(serviceUser);
                        } else if (SPLEAFNAME.equalsIgnoreCase(lname)) {
                            serviceUserPass = ((Element) ln).getElementsByTagName("value").item(0).getTextContent();
                            serviceUserPass = CipherUtils.decrypt(serviceUserPass);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A missing file, bad XML, a missing name attribute or value element, or a certificate
            // error is only logged. Values read before the failure stay, and the steps below still
            // run.
            logger.error("Error on parsing b1-local-machine.xml", e);
        }

        /*
            Here we construct the http sld address:
            if the sld address contains a port number,
            the http port number = configured port number + 10
         */
        if (configuredSLD.isEmpty()) {
            //we should use it only if local conf file doesn't contain 'SLDAddress' tag
            if (isCorba && !isOnDemand) {
                int indexOfPort = sldAddress.lastIndexOf(':');
                // the colon of the scheme is no port separator
                if (indexOfPort > sldAddress.indexOf("://")) {
                    Integer httpPort = Integer.valueOf(sldAddress.substring(indexOfPort + 1)) + 10;
                    sldAddress = sldAddress.substring(0, indexOfPort + 1) + httpPort;
                }
            }
        } else {
            // Goes through the same scheme and lowercase handling, and no port change is applied
            // to it.
            setSLDAddress(configuredSLD);
        }

        // Runs when no certificate leaf was read. It can still leave the field null if the
        // fallback file cannot be loaded.
        if (idpCert == null) {
            idpCert = getDefaultCertificate();
        }
    }

    /**
     * Loads <home>/cert/saml.cer as X.509. Any error is swallowed and null is returned.
     */
    private static X509Certificate getDefaultCertificate() {
        X509Certificate idpCertificate = null;
        try {
            FileInputStream in = new FileInputStream(BASE_HOME + File.separator + "cert/saml.cer");
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            idpCertificate = (X509Certificate) certFactory.generateCertificate(in);
        } catch (Exception e) {
            //ignore
        }
        return idpCertificate;
    }

    /**
     * A null argument is ignored and the current path is kept. The call must come before doParse
     * to take effect.
     */
    public void setConfigFile(String fileWithPath) {
        if (fileWithPath != null) {
            this.fileWithPath = fileWithPath;
            if (logger.isDebugEnabled()) {
                logger.debug("Location of config file had been changed to: " + this.fileWithPath);
            }
        }
    }
}
