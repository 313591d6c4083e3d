/*
 * Fetches the first XApp service link registered in the SLD. parseParams lets Login read the
 * credentials and builds the XAppServices URL from -addr. processService logs in before issuing
 * the GET and storing the link under ReturnContent.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "retrievexapp")
public class RetrieveXApp extends BaseSLDService {

	private Login loginService = null;

	public RetrieveXApp() {
		initVar();
		loginService = new Login();
	}

	public boolean retrieveXApp() throws Exception {
		try {
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("GET", sldAddr);
			input = httpsConn.getResponse();
			getDocument();

			// A null document means the response could not be parsed into a document, and this is
			// reported as a connection failure.
			if (document == null) {
				throw new Exception(
						"Connection failed, please confirm that the SLD address is correct and SLD is started");
			}

			NodeList xappLinkList = document.getElementsByTagName("d:Link");

			if (xappLinkList == null || (xappLinkList.getLength() == 0)) {
				throw new Exception("There is no XApp service registered");
			} else {
				// Only the first d:Link is kept, even when several are registered.
				String xappLink = xappLinkList.item(0).getTextContent();
				returnMap.put("ReturnContent", xappLink);
			}

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void parseParams(String[] params) throws Exception {
		try {
			loginService.parseParams(params);

			data = "";

			// Each flag must be followed by its value. The site user flags are skipped here
			// because Login consumes them, and any other flag is rejected.
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-addr")) {
					i++;
					sldAddr = params[i];
				} else if (params[i].equalsIgnoreCase("-siteusername") || params[i].equalsIgnoreCase("-siteuserpwd")) {
					i++;
				} else {
					throw new Exception("Invalid parameter " + params[i]);
				}
			}

			if (sldAddr.indexOf("http") == -1) {
				sldAddr = "https://" + sldAddr;
			}

			sldAddr += "/sld/sld.svc/XAppServices";
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			return retrieveXApp();
		} catch (Exception e) {
			throw e;
		}
	}

}
