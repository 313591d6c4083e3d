/*
 * Changes the access URL of a registered B1A analytics service on SLD. parseParams gives the
 * arguments to a Login instance and builds both the JSON body and the AnalyticsServices endpoint.
 * processService logs in first. updateB1A then reuses the login's HTTPS connection to GET the
 * registered IDs and, if the given ID is among them, sends a MERGE to that entity. processService
 * returns false even after a successful update; errors propagate as exceptions.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "updateb1a")
class UpdateB1A extends BaseSLDService {
	private Login  loginService = null;
	private String b1aID   = null;
	private String newUrl   = null;

	public UpdateB1A() {
		initVar();
		loginService = new Login();
	}

	@Override
	public void parseParams(String[] args) throws Exception {
		try {
			loginService.parseParams(args);
			data = "{}";
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-addr")) {
					sldAddr = args[++i];
				} else if (args[i].equalsIgnoreCase("-id")) {
					b1aID = args[++i];
				} else if (args[i].equalsIgnoreCase("-newurl")) {
					newUrl = args[++i];
				} else if (args[i].equalsIgnoreCase("-siteusername")
						|| args[i].equalsIgnoreCase("-siteuserpwd")) {
					i++;
					continue;
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}

			if (b1aID == null || newUrl == null) {
				throw new Exception(
						"Please make sure that all required parameters are completed");
			}

			if (sldAddr.indexOf("http") == -1) {
				sldAddr = "https://" + sldAddr;
			}

			// The ID goes in unquoted, as a JSON number, and the URL goes in as a string; neither
			// is escaped.
			data = "{\"ID\":" + b1aID + ", \"AccessURL\":\""+newUrl+"\"}";
			sldAddr = sldAddr+"/sld/sld0100.svc/AnalyticsServices";
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			updateB1A();
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	private boolean updateB1A() throws Exception {
		try {
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("GET", sldAddr);
			
			input = httpsConn.getResponse();
			getDocument();
			if (document == null) {
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			
			NodeList IDList = document.getElementsByTagName("d:ID");
			if (IDList == null || IDList.getLength() == 0) {
				throw new Exception("There is no B1A service registered");
			}
			
			boolean idExist = false;
			for (int i=0; i<IDList.getLength();i++) {
				String ID = IDList.item(i).getTextContent();
				if(ID.equalsIgnoreCase(b1aID)){
					idExist = true;
				}
			}
			if(!idExist){
				throw new Exception("The specified service did not register to the SLD");
			}
			
			// Appending (ID) addresses the single entity, for example .../AnalyticsServices(5),
			// and that entity is the target of the MERGE.
			sldAddr = sldAddr + "(" + b1aID +")";
			httpsConn.openConnection("MERGE", sldAddr);
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

}
