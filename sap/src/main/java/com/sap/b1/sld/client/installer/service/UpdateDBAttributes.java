/*
 * Builds a JSON description of a HANA database instance from command-line options and POSTs it to
 * the SLD UpdateDatabaseInstance endpoint, reporting whether the server returned a positive
 * instance id. parseParams must run first: it fills data and sldAddr and also hands the same
 * argument array to the Login service. processService then logs in and calls updateDBAttributes.
 * That method reuses the HTTPS connection the login produced, so it depends on the login having
 * run.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name="updateDBAttributes")
public class UpdateDBAttributes extends BaseSLDService {
	
	/**
	 * Created in the constructor and used in two places: it parses the same arguments and
	 * authenticates in processService, and it supplies the connection for the update request.
	 */
	protected Login loginService = null;

	/**
	 * init update service
	 */
	public UpdateDBAttributes() {
		initVar();
		loginService = new Login();
	}

	/**
	 * update database instance attributes
	 * @return true if the returned instance id is positive
	 * @throws Exception
	 */
	public boolean updateDBAttributes() throws Exception {
		boolean updated = false;
		try {
			// The connection comes from the login service, so loginService.processService has to
			// run before this; processService keeps that order.
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("POST", sldAddr);
			httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", "YOUR_SLD_APP_ID");
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			getDocument();
			// If the normal response can't be parsed, the error body is read instead. The leading
			// code of its first node's text picks the message, for example text starting "806"
			// gives the database-server connection message. Any other code falls through to the
			// generic connection failure.
			if (document == null) {
				input = httpsConn.getErrorResponse();
				getDocument();
				if (document == null) {
					throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
				}
				else {
					result = document.getFirstChild().getTextContent();
					if (result.startsWith("502")) {
						throw new Exception("Please make sure that all required parameters are completed");
					}
					else if (result.startsWith("500")) {
						throw new Exception("The database server  does not exist");
					}
					else if (result.startsWith("806")) {
						throw new Exception("Can not connect to to database server");
					}

					throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
				}
			}

			// On success the id sits between the first "(" and the first ")" of the text, so
			// "...(12)..." yields 12 and returns true. Missing or reversed brackets, or an id of
			// zero or below, return false. Non-numeric text between the brackets makes parseInt
			// throw.
			result = document.getFirstChild().getTextContent();
			if (result == null)
				return false;

			String strId = null;
			int id = 0;
			int leftBracket = result.indexOf("(");
			int rightBracket = result.indexOf(")");
			if (leftBracket != -1 && rightBracket != -1 && leftBracket < rightBracket) { 
				strId = result.substring(leftBracket+1, rightBracket);
				id = Integer.parseInt(strId);
				if (id > 0) 
					updated = true;
			}
		}
		catch (Exception e) {
			throw e;
		}
		return updated;
	}

	@Override
	public void parseParams(String[] params) throws Exception {
		String dbUrl = "";
		String dbUser = "";
		String dbPasswd = "";
		String backupPath = "";
		String b1TechUser = "";
		String b1TechUserPasswd = "";
		String b1ShrLogsEnabled = "";
		String b1ShrPath = "";

		loginService.parseParams(params);
		// The body starts with ServerType HANADB, each recognised option appends one key, and the
		// closing brace is added after the loop. Every value option takes the next argument
		// through ++i. The site user options are skipped here together with their value, and the
		// full array also goes to loginService.parseParams. Any unrecognised option throws.
		data = "{\"ServerType\":\"HANADB\"";
		for (int i = 0; i < params.length; i++) {
			if (params[i].equalsIgnoreCase("-addr")) {
				sldAddr = params[++i];
			}
			else if (params[i].equalsIgnoreCase("-dburl")) {
				dbUrl = params[++i];
				data += ",\"DBInstance\":\"" + dbUrl + "\"";
			}
			else if (params[i].equalsIgnoreCase("-user")) {
				dbUser = params[++i];
				data += ",\"Username\":\"" + dbUser + "\"";
			}
			else if (params[i].equalsIgnoreCase("-passwd")) {
				dbPasswd = params[++i];
				data += ",\"Password\":\"" + dbPasswd + "\"";
			}
			else if (params[i].equalsIgnoreCase("-backupFilePath")) {
				backupPath = params[++i];
				//escape  \ into \\ if backupPath is a single windows path
				backupPath = backupPath.replace("\\", "\\\\");
				data += ",\"BackupFilePath\":\"" + backupPath + "\"";
			}
			else if (params[i].equalsIgnoreCase("-b1techUserName")) {
				b1TechUser = params[++i];
				data += ", \"B1ShrUser\":\"" + b1TechUser + "\"";
			}
			else if (params[i].equalsIgnoreCase("-b1techUserNamePassword")) {
				b1TechUserPasswd = params[++i];
				data += ", \"B1ShrPwd\":\"" + b1TechUserPasswd + "\"";
			}
			else if (params[i].equalsIgnoreCase("-b1ShrPath")) {
				b1ShrPath = params[++i];
				//escape  \ into \\ if b1ShrPath is a single windows path
				b1ShrPath = b1ShrPath.replace("\\", "\\\\");
				data += ", \"B1ShrPath\":\"" + b1ShrPath + "\"";
			}
			else if (params[i].equalsIgnoreCase("-b1ShrLogsEnable")) {
				b1ShrLogsEnabled = params[++i];
				data += ", \"B1ShrLogsEnabled\":\"" + b1ShrLogsEnabled + "\"";
			}
			else if (params[i].equalsIgnoreCase("-siteusername")) {
				i++;
			} else if (params[i].equalsIgnoreCase("-siteuserpwd")) {
				i++;
			}
			else
				throw new Exception("Invalid parameter " + params[i]);
		}
		data += "}";
		if (sldAddr.indexOf("http") == -1)
			sldAddr = "https://" + sldAddr;
		sldAddr = sldAddr + "/sld/sld.svc/UpdateDatabaseInstance";
	}

	@Override
	public boolean processService() throws Exception {
		// The login runs before the update because the update reuses its connection; exceptions
		// are rethrown unchanged.
		try {
			loginService.processService();
			return updateDBAttributes();
		}
		catch(Exception e) {
			throw e;
		}
	}
}
