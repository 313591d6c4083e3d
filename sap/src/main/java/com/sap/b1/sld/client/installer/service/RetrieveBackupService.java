/*
 * Lists the backup service links registered in the SLD as one string. parseParams lets Login read
 * the credentials, then builds the BackupServices URL from -addr. processService logs in first and
 * then calls retrieveBackupServices, which issues a GET over Login's HTTPS connection and joins
 * each d:Link text with BACKUP_SERVICE_SEPARATOR into ReturnContent.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "retrievebackupservices")
public class RetrieveBackupService extends BaseSLDService {

	public static String BACKUP_SERVICE_SEPARATOR = ";";

	private Login loginService = null;

	public RetrieveBackupService() {
		initVar();
		loginService = new Login();
	}

	public boolean retrieveBackupServices() throws Exception {
		try {
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("GET", sldAddr);
			input = httpsConn.getResponse();
			getDocument();

			if (document == null) {
				throw new Exception(
						"Connection failed, please confirm that the SLD address is correct and SLD is started");
			}

			NodeList backupServiceLinkList = document.getElementsByTagName("d:Link");

			String backupServiceLinks = "";

			// An empty result is treated as an error, not as an empty string.
			if (backupServiceLinkList == null || (backupServiceLinkList.getLength() == 0)) {
				throw new Exception("There is no backup service registered");

			} else {
				int len = backupServiceLinkList.getLength();
				for (int i = 0; i < len; i++) {
					// Separators go only between entries, so links A, B and C give A;B;C with no
					// trailing semicolon.
					backupServiceLinks += backupServiceLinkList.item(i).getTextContent();

					if (i < (len - 1)) {
						backupServiceLinks += BACKUP_SERVICE_SEPARATOR;
					}
				}
				returnMap.put("ReturnContent", backupServiceLinks);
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

			// Every flag must be followed by its value. The site user flags are accepted here but
			// skipped, because Login handles them.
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

			sldAddr += "/sld/sld.svc/BackupServices";
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			return retrieveBackupServices();
		} catch (Exception e) {
			throw e;
		}
	}
}
