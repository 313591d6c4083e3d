/*
 * Removes a database instance registration from SLD. parseParams lets Login read its options, then
 * builds the endpoint address and a JSON body naming the instance. processService logs in and
 * posts that body over the connection Login supplies, and the number in the response decides
 * success. parseParams must run before processService, because it sets sldAddr and data.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletecommon")
class UnRegisterCommonDB extends BaseSLDService {
	/**
	 * Login supplies the HTTPS connection, so its processService must run before
	 * unregisterCommonDb uses that connection.
	 */
	private Login loginService = null;

	public UnRegisterCommonDB() {
		initVar();
		loginService = new Login();
	}

	/**
	 * Returns true only when the response text holds a positive number in parentheses, e.g.
	 * "...(12)" gives 12.
	 */
	public boolean unregisterCommonDb() throws Exception {
		try {
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("POST", sldAddr);
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();

			getDocument();
			result = document.getFirstChild().getTextContent();
			if (result == null) {
				return false;
			}
			
			String strId = null;
			int id = 0;
			// Uses the first "(" and the first ")"; a missing or reversed pair means failure.
			int leftBracket = result.indexOf("(");
			int rightBracket = result.indexOf(")");
			if (leftBracket == -1 || rightBracket == -1
					|| leftBracket >= rightBracket) {
				return false;
			} else {
				strId = result.substring(leftBracket + 1, rightBracket);
				// Integer.parseInt throws on text such as "(abc)" or "()", so such a response ends
				// in an exception rather than false.
				id = Integer.parseInt(strId);
				if (id >0) {
					return true;
				} else{
					return false;
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void parseParams(String[] args) throws Exception {
		try {
			String dbUrl="";
			loginService.parseParams(args);
			
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-addr")) {
					// An "-addr" with no value after it makes args[++i] throw
					// ArrayIndexOutOfBoundsException.
					sldAddr = args[++i];
				} else if (args[i].equalsIgnoreCase("-dburl")) {
					dbUrl= args[++i];
				} else if (args[i].equalsIgnoreCase("-siteusername")
						|| args[i].equalsIgnoreCase("-siteuserpwd")
						|| args[i].equalsIgnoreCase("-token")
						|| args[i].equalsIgnoreCase("-serviceuser")) {
					// Login reads these options; skipping their values keeps them out of the
					// invalid-parameter branch.
					i++;
					continue;
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}
			if (sldAddr.indexOf("http") == -1) {
				sldAddr = "https://" + sldAddr;
			}
			if(!loginService.getIsOD()){
				// When Login reports OD, the address is used as given, with no path appended.
				sldAddr = sldAddr + "/sld/sld.svc/DeleteDatabaseInstance";
			}
			// Without "-dburl", the body is {"DBInstance":""}.
			data = "{\"DBInstance\":\""+dbUrl+"\"}";
			
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			return unregisterCommonDb();
		} catch (Exception e) {
			throw e;
		}
	}

}
