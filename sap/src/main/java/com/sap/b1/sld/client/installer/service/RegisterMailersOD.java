/*
 * Turns installer command-line options into a JSON mailer entity and POSTs it to the SLD Mailers
 * set over the on-demand login's connection. parseParams must run first: it fills sldAddr, name,
 * port and data, which registerMailers then sends. The login object parses the same arguments for
 * its own credentials. The id of the created mailer is cut from the first node of the response
 * document.
 */
package com.sap.b1.sld.client.installer.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parent of updatejobod (UpdateJobService): reads the mailer's options and registers a mailer on the
 * on-demand SLD service (POST Mailers). Options: -addr, -siteusername, -siteuserpwd, -url (http(s)://host:port...), optional -name
 * (default: the host of -url) and -servertype.
 */
abstract class RegisterMailersOD extends BaseSLDService {

	private static final Pattern REGEX_URL = Pattern.compile("(http://|https://|)(?<name>[^:/]+):(?<port>\\d+)(|/.*)");

	protected String name;
	protected String accessUrl;
	protected String port;
	protected String servertype;

	RegisterMailersOD() {
		initVar();
		loginService = new LoginOD();
		setIsOD(true);
	}

	@Override
	public void parseParams(String[] params) throws Exception {
		loginService.parseParams(params);

		for (int i = 0; i < params.length; i++) {
			if (params[i].equalsIgnoreCase("-addr")) {
				sldAddr = params[++i];
			} else if (params[i].equalsIgnoreCase("-url")) {
				accessUrl = params[++i];
				Matcher matcher = REGEX_URL.matcher(accessUrl);
				if (!matcher.matches()) {
					throw new Exception("Invalid url format, it should contain \"hostname:port\"");
				}
				// Fills name only when -name was not seen earlier; a later -name overwrites it, so
				// an explicit name wins in either order.
				if (name == null) {
					name = matcher.group("name");
				}
				port = matcher.group("port");
			} else if (params[i].equalsIgnoreCase("-name")) {
				name = params[++i];
			} else if (params[i].equalsIgnoreCase("-servertype")) {
				servertype = params[++i];
			} else if (params[i].equalsIgnoreCase("-siteusername") || params[i].equalsIgnoreCase("-siteuserpwd")) {
				i++;
			} else {
				throw new Exception("Invalid parameter " + params[i]);
			}
		}

		if (accessUrl == null) {
			throw new Exception("Please make sure that all required parameters are completed");
		}

		if (sldAddr.indexOf("http") == -1) {
			sldAddr = "https://" + sldAddr;
		}
		sldAddr += "/sld/sld.svc/Mailers";

		data = "{\"Name\":\"" + name + "\",\"Port\":\"" + port + "\",\"AccessURL\":\"" + accessUrl + "\","
				+ "\"Machine\":{\"Hostname\":\"" + name + "\"}"
				+ (servertype == null ? "" : ",\"ServerType\":\"" + servertype + "\"") + "}";
	}

	/**
	 * POSTs the mailer to sldAddr (the Mailers set) and returns the new id, or -1.
	 */
	public int registerMailers() throws Exception {
		httpsConn = loginService.getHttpsConnection();
		httpsConn.openConnection("POST", sldAddr);
		httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
		httpsConn.send(data.getBytes());
		input = httpsConn.getResponse();
		getDocument();
		if (document == null) {
			throw new Exception("Register mailer failed, please check input parameters");
		}
		result = document.getFirstChild().getTextContent();
		// The id sits between the first pair of parentheses, so a text ending in Mailers(12) gives
		// 12; text without a well-ordered pair gives -1.
		int leftBracket = result.indexOf("(");
		int rightBracket = result.indexOf(")");
		if (leftBracket == -1 || rightBracket == -1 || leftBracket >= rightBracket) {
			return -1;
		}
		return Integer.parseInt(result.substring(leftBracket + 1, rightBracket));
	}

}
