/*
 * Registers a backup file path for a HANA database instance on SLD. parseParams passes the
 * arguments to a Login instance, then builds the AddBackupPathToDatabaseInstance endpoint and a
 * JSON body from the options. processService logs in before updateCommonDb POSTs the body over the
 * login's HTTPS connection. Success is read from the text of the reply.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

@Service(name = "commonaddbackuppath")
class UpdateCommonDB extends BaseSLDService {
	protected Login loginService = null;

	public UpdateCommonDB() {
		initVar();
		loginService = new Login();
	}

	public boolean updateCommonDb() throws Exception {
		try {
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("POST", sldAddr);
			httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", "<SLD-APP-ID>");
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();

			getDocument();
			if (document == null) {
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			result = document.getFirstChild().getTextContent();
			if (result == null) {
				return false;
			}
			
			String strId = null;
			int id = 0;
			// The first node's text must hold a positive integer in parentheses, judged by the
			// first "(" and the first ")". Text containing (12) yields true, while (0) or missing
			// brackets yield false, and a non-numeric value between them makes parseInt throw.
			int leftBracket = result.indexOf("(");
			int rightBracket = result.indexOf(")");
			if (leftBracket == -1 || rightBracket == -1
					|| leftBracket >= rightBracket) {
				return false;
			} else {
				strId = result.substring(leftBracket + 1, rightBracket);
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
			String dbUrl = "";
			String dbUser = "";
			String dbPasswd = "";
			String backupPath = "";
			loginService.parseParams(args);

			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-addr")) {
					sldAddr = args[++i];

				} else if (args[i].equalsIgnoreCase("-dburl")) {
					dbUrl = args[++i];
				} else if (args[i].equalsIgnoreCase("-user")) {
					dbUser = args[++i];
				} else if (args[i].equalsIgnoreCase("-passwd")) {
					dbPasswd = args[++i];
				} else if (args[i].equalsIgnoreCase("-backupFilePath")) {
					backupPath = args[++i];
				} else if (args[i].equalsIgnoreCase("-siteusername")
						|| args[i].equalsIgnoreCase("-siteuserpwd")) {
					// -siteusername and -siteuserpwd belong to Login, so their values are skipped
					// here.
					i++;
					continue;
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}

			// The address is used exactly as passed, with no scheme added, before the service path
			// is appended.
			sldAddr = sldAddr + "/sld/sld.svc/AddBackupPathToDatabaseInstance";
			// CommonDB and ServerType are fixed; the other fields come from the options, JSON-escaped,
			// and are empty when absent.
			data = "{\"CommonDB\":\"" + CommonString.commonSchema + "\",\"ServerType\":\"HANADB\",\"DBInstance\":\""
					+ dbUrl + "\"," + "\"Username\":\"" + StringUtils.escapeJSON(dbUser) + "\","
					+ "\"Password\":\"" + StringUtils.escapeJSON(dbPasswd) + "\"," + "\"BackupFilePath\":\""
					+ StringUtils.escapeJSON(backupPath) + "\"}";
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			return updateCommonDb();
		} catch (Exception e) {
			throw e;
		}
	}

}
