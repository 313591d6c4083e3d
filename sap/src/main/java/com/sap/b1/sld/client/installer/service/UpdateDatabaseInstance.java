/*
 * Updates an existing SLD database instance by sending a MERGE request with a JSON body to
 * DatabaseInstances(id), using the admin credentials held by the base class. The id either comes
 * from -id or is resolved by querying DatabaseInstances with an OData name filter. parseParams
 * must run first to build data and the lookup key. processService then calls
 * updateDatabaseInstance, which calls getDatabaseInstance only when no id was given.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.client.stateless.SLDMergeService;
import com.sap.b1.sld.common.utils.StreamUtils;
import com.sap.b1.sld.common.utils.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.NodeList;

@Service(name = "updateDatabaseInstance")
public class UpdateDatabaseInstance extends BaseSLDService {
	/**
	 * -1 means unknown: parseParams sets it from -id, and otherwise updateDatabaseInstance
	 * resolves it by name.
	 */
	protected int dbInstanceID = -1;
	protected String dbInstanceName = "";
	/**
	 * When given, this name replaces dbInstanceName for the lookup, so the instance is found under
	 * its current name while the body's Name carries the new -dburl value.
	 */
	protected String oldDbInstanceName = "";

	public int getDatabaseInstance() throws Exception{
		// The name goes into an OData filter whose space and quotes are already percent-encoded,
		// e.g. Name eq 'X' becomes Name%20eq%20%27X%27.
		SLDGetService getService = new SLDGetService(getSLDServiceURL() +"DatabaseInstances?$filter=Name%20eq%20%27" + dbInstanceName + "%27");
		getService.setAcceptAsHtmlPage();
		getService.setContentTypeASForm();
		getService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));

		CloseableHttpResponse httpRes = null;
		try {
			httpRes = getService.execute();
			input = httpRes.getEntity().getContent();
			getDocument();
			if (document == null) {
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			// The first d:ID element in the result is the id; no match returns -1. The finally
			// block closes the response on every path, including parse failures.
			NodeList nodes = document.getElementsByTagName("d:ID");
			if (nodes == null || nodes.getLength() == 0) {
				return -1;
			}
			return Integer.parseInt(nodes.item(0).getTextContent());
		} finally {
			StreamUtils.close(httpRes);
		}
	}

	/**
	 *update database instance
	 * @return boolean
	 * @throws Exception
	 */
	public boolean updateDatabaseInstance() throws Exception {
		// The lookup runs only when -id was absent; if it still finds nothing, the update stops
		// with an exception.
		if (dbInstanceID == -1) {
			dbInstanceID = getDatabaseInstance();
		}
		if (dbInstanceID == -1) {
			throw new Exception("Unable to retrieve DatabaseInstance");
		}
		StringBuilder strbuf = new StringBuilder(getSLDServiceURL());
		strbuf.append("DatabaseInstances");

		// For example, id 7 gives ...DatabaseInstances(7).
		strbuf.append("(").append(dbInstanceID).append(")");

		SLDMergeService mergeService = new SLDMergeService(strbuf.toString());
		mergeService.setAcceptAsHtmlPage();
		mergeService.setContentTypeASJSON();
		mergeService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
		mergeService.addHeader("SBO-SLD-APP-ID", "YOUR_SLD_APP_ID");
		mergeService.setRequestData(data);

		CloseableHttpResponse httpRes = null;

		try {
			httpRes = mergeService.execute();
			input = httpRes.getEntity().getContent();
			// Success is judged only by the response having content; the HTTP status code is not
			// checked.
			if (input == null) {
				throw new Exception("Can not connect to the database instance to be registered.");
			}

		} finally {
			StreamUtils.close(httpRes);
		}
		return true;

	}

	@Override
	public void parseParams(String[] params) throws Exception {

		// B1ShrLogsEnabled is always sent as "Y". The values of the options are JSON-escaped.
		data = "{\"ServerType\":\"HANADB\", \"B1ShrLogsEnabled\":\"Y\"";

		// Each value option consumes the next argument. -addr and the site user options are
		// skipped together with their value, and any other unknown option throws.
		for (int i = 0; i < params.length; i++) {
			if (params[i].equalsIgnoreCase("-dburl")) {

				dbInstanceName = params[++i];
				data += ",\"Name\":\"" + dbInstanceName + "\"";
			} else if (params[i].equalsIgnoreCase("-olddburl")) {

				oldDbInstanceName = params[++i];

			} else if (params[i].equalsIgnoreCase("-user")) {

				data += ",\"Username\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";
			} else if (params[i].equalsIgnoreCase("-passwd")) {
				data += ",\"Password\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";

			} else if (params[i].equalsIgnoreCase("-backupFilePath")) {
				data += ",\"BackupFilePath\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";
			} else if (params[i].equalsIgnoreCase("-b1techUserName")) {
				data += ", \"B1ShrUser\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";
			} else if (params[i].equalsIgnoreCase("-b1techUserNamePassword")) {
				data += ", \"B1ShrPwd\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";
			} else if (params[i].equalsIgnoreCase("-desc")) {
				data += ", \"Description\":\"" + StringUtils.escapeJSON(params[++i]) + "\"";
			} else if (params[i].equalsIgnoreCase("-id")) {
				dbInstanceID = Integer.parseInt(params[++i]);
			} else if (params[i].equalsIgnoreCase("-siteusername")) {
				i++;
			} else if (params[i].equalsIgnoreCase("-siteuserpwd")) {
				i++;
			} else if (params[i].equalsIgnoreCase("-addr")) {
				i++;
			} else
				throw new Exception("Invalid parameter " + params[i]);
		}

		data += "}";

		// With -dburl NEW -olddburl OLD, the body sets Name to NEW and the lookup searches for
		// OLD.
		if (!oldDbInstanceName.isEmpty()) {
			dbInstanceName = oldDbInstanceName;
		}
		// Either an id or a name is needed so that updateDatabaseInstance can target an instance.
		if ((dbInstanceID == -1 && dbInstanceName.isEmpty())) {
			throw new Exception("Please make sure that all required parameters are completed");
		}

	}

	/**
	 * process update database instance
	 */
	@Override
	public boolean processService() throws Exception {

		// There is no separate login step; the requests authenticate with adminUserName and
		// adminUserPass.
		return updateDatabaseInstance();

	}

}
