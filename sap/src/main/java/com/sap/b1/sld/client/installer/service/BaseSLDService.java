/*
 * Subclasses run in a fixed order. handleParams fills paramData and the shared fields, then calls
 * the subclass's parseParams; processService then does the work and reports through
 * setErrorMessage, setReturnContent and addMessage into returnMap. returnMap always starts with
 * CommonString.returnValue set to "true", and setErrorMessage flips it to "false".
 * parseMapToString turns the map into the printed lines. initVar clears per-request state between
 * requests, while sldAddr, httpsConn, loginService and the OD flag persist.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.SLDInstallerTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Base of every installer command: holds the options, the common values taken from them, the
 * state of the current request and the result map that SLDInstallerTool prints.
 */
public abstract class BaseSLDService {

	/**
	 * Sent as the SBO-SLD-APP-ID header.
	 */
	protected static final String APPID = SLDInstallerTool.APPID_INSTALLER;

	protected String sldAddr;
	protected HttpsConnection httpsConn;
	protected String data = "";
	protected String result;
	/**
	 * Set only by getDocument; null means no response, or one that could not be parsed.
	 */
	protected Document document;
	protected InputStream input;
	protected Login loginService;

	/**
	 * Option name (with its dash, any case) to value, filled by handleParams.
	 */
	protected Map<String, String> paramData = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Handed out as is by getMessages, so callers see later changes to it.
	 */
	protected Map<String, String> returnMap = new HashMap<String, String>();

	/**
	 * scheme://host:port taken from -addr, https when no scheme is given; no trailing slash.
	 */
	protected String sldRootURL;
	protected String adminUserName;
	protected String adminUserPass;
	protected String serviceUser;
	protected String serviceToken;
	protected String componentID;

	private boolean isOD = false;

	public BaseSLDService() {
		// Every command reports success unless something calls setErrorMessage.
		returnMap.put(CommonString.returnValue, "true");
	}

	/**
	 * Resets the state of a request; the connection, the login and the OD flag stay.
	 */
	protected void initVar() {
		data = "";
		result = null;
		document = null;
		input = null;
		// Clearing removes messages from the previous request, so the success flag has to be put
		// back.
		returnMap.clear();
		returnMap.put(CommonString.returnValue, "true");
	}

	/**
	 * Fills paramData pairwise, sets the common values and then calls parseParams. A last option
	 * without a value is left to parseParams.
	 */
	public void handleParams(String[] params) throws Exception {
		// Only complete pairs are stored: for ["-addr","h:40000","-id"] only -addr is kept. A
		// repeated option name, in any case, keeps its last value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			paramData.put(params[i], params[i + 1]);
		}
		sldRootURL = paramData.get("-addr");
		if (sldRootURL != null && sldRootURL.indexOf("http") == -1) {
			sldRootURL = "https://" + sldRootURL;
		}
		adminUserName = paramData.get("-siteusername");
		adminUserPass = paramData.get("-siteuserpwd");
		serviceUser = paramData.get("-serviceuser");
		serviceToken = paramData.get("-token");
		componentID = paramData.get("-id");
		// parseParams receives the raw array, so it can read an unpaired last option.
		parseParams(params);
	}

	public abstract void parseParams(String[] params) throws Exception;

	public abstract boolean processService() throws Exception;

	/**
	 * Parses input into document; a missing or unparsable response leaves document null.
	 */
	protected void getDocument() {
		// Reset first so a document from an earlier response cannot survive a failed parse.
		document = null;
		if (input == null) {
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities in the response are not resolved.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = factory.newDocumentBuilder().parse(input);
		} catch (Exception e) {
			document = null;
		} finally {
			try {
				// The stream is closed whether parsing succeeds or not, so each input can be
				// parsed only once.
				input.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	protected String getSLDServiceURL() {
		return sldRootURL + "/sld/sld0100.svc/";
	}

	/**
	 * Hook for the OD (sld0100.svc) address rewrite.
	 */
	protected void setODInterfaceAddr() {
	}

	public void setIsOD(boolean isOD) {
		this.isOD = isOD;
	}

	public boolean getIsOD() {
		return isOD;
	}

	protected void setErrorMessage(String message) {
		// Flips the flag set by the constructor and initVar; the message sits under
		// CommonString.errorMessage.
		returnMap.put(CommonString.returnValue, "false");
		returnMap.put(CommonString.errorMessage, message);
	}

	protected void setReturnContent(String content) {
		returnMap.put(CommonString.returnContent, content);
	}

	public void addMessage(String key, String value) {
		returnMap.put(key, value);
	}

	public Map<String, String> getMessages() {
		return returnMap;
	}

	/**
	 * One "Key=Value" line per entry: ReturnValue, ReturnContent and ErrorMessage first, the other
	 * keys after them in name order. Values are printed as they are (null as empty), so a value may
	 * run over several lines; a line starting with the next key ends it.
	 */
	public static String parseMapToString(Map<String, String> map) {
		// These three keys always come first and in this order, whatever their names would sort
		// to.
		List<String> keys = new ArrayList<String>(Arrays.asList(CommonString.returnValue, CommonString.returnContent,
				CommonString.errorMessage));
		// The TreeMap copy sorts the remaining keys by case-sensitive natural order.
		for (String key : new TreeMap<String, String>(map).keySet()) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			// Fixed keys that the map does not hold are skipped, so no empty line is printed for
			// them.
			if (map.containsKey(key)) {
				String value = map.get(key);
				// A separator goes before every entry but the first. A map holding the
				// return-value key as "false", the error key as "bad" and "Z" as "1" gives three
				// lines, in that order.
				sb.append(sb.length() == 0 ? "" : System.lineSeparator()).append(key).append('=')
						.append(value == null ? "" : value);
			}
		}
		return sb.toString();
	}
}
