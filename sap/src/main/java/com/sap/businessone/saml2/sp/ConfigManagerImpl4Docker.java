/*
 * Builds IDP and SLD metadata from the SLD_URL setting, plus the Kubernetes service account token
 * for SLD. SLD_URL is looked up first as an environment variable and then as a system property.
 * Each getter reads the setting again on every call. Each getter returns null when the setting is
 * absent, and getSLDInfo also returns null when the token file is missing or cannot be read. The
 * token path is fixed once by the static block.
 */
package com.sap.businessone.saml2.sp;

import com.sap.b1.sld.client.model.UserCredential;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Read Metadata from environment variables and K8S token file 
public class ConfigManagerImpl4Docker implements ConfigManager {

	private static final Logger logger = LoggerFactory
			.getLogger(ConfigManagerImpl4Docker.class);
	
	/**
	 * Absolute path to the mounted service account token, assigned once in the static initializer.
	 */
	private static Path tokenPath = null;	

	//BEGIN =============== static block
	static {
			tokenPath = Paths.get("/var", "run", "secrets", "kubernetes.io",
					"serviceaccount", "token").normalize();
	}
	//END =============== static block	
	//--------------------------------------------------------------------------------------------------------------------------	
	
	private static String readSystemVariable(String propName) {
		// The environment wins: a system property of the same name is consulted only when the
		// variable is unset.
		String propValue = System // first read from system environment 
				.getenv(propName);
		if (propValue == null) {
			propValue = System // then read from system properties
					.getProperty(propName);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("System variable: " + propName + "=" + propValue);
		}

		return propValue;
	}
	//--------------------------------------------------------------------------------------------------------------------------		

	@Override
	public IDPMetadata getIDPInfo() {
		String sldAddress = readSystemVariable("SLD_URL");
		// With no SLD_URL the caller gets null rather than an empty object, and the IDP
		// certificate is never set on this path.
		if (sldAddress == null) {
			return null; 
		}
		IDPMetadata idpData = new IDPMetadata(); 
		idpData.setIDPAddress(sldAddress);
		return idpData; 
	}
	//--------------------------------------------------------------------------------------------------------------------------	
	
	@Override
	public SLDMetadata getSLDInfo() {
		String sldAddress = readSystemVariable("SLD_URL");
		if (sldAddress == null) {
			logger.error("URL for SLD service NOT found");
			return null;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Defined token file: " + tokenPath.getFileName());
		}
		// With NOFOLLOW_LINKS a symbolic link counts as present even if its target is missing; the
		// read below would then fail and end in the catch.
		if (!Files.exists(tokenPath, LinkOption.NOFOLLOW_LINKS)) {
			logger.info("Token for service user NOT found");
			return null;
		}
		
		try {
			List<String> content = Files.readAllLines(tokenPath);//throw IOException
			// An empty file makes get(0) throw IndexOutOfBoundsException, which the catch turns
			// into a null result just like an IOException.
			String tokenValue = content.get(0); // Only get the first line
			
			logger.debug("reading token completed");
			SLDMetadata sldMetadata = new SLDMetadata();
			sldMetadata.setSldHostURL(sldAddress);
			// The token serves as the password of a fixed user named "service".
			sldMetadata.setServiceUserCredential(new UserCredential("service", 
					tokenValue));
			return sldMetadata; 
		} catch (Exception e) {
			logger.error("Error on reading token file", e);
		}		
		
		return null; 
	}
	//--------------------------------------------------------------------------------------------------------------------------	
}
