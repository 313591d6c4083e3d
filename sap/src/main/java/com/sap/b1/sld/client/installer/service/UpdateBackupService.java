/*
 * Updates a backup service record on SLD. parseParams assembles a JSON object from the options and
 * may take the record ID directly from -id. Otherwise processService looks the ID up by Name
 * through an OData $filter query, then sends the JSON to BackupServices(ID) in a MERGE request
 * with the admin credentials. backupServiceID stays -1 until it is known, and getBackupService
 * also returns -1 when no record matches.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDGetService;
import com.sap.b1.sld.client.stateless.SLDMergeService;
import com.sap.b1.sld.common.utils.StreamUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.NodeList;

@Service(name = "updatebackupservice")
public class UpdateBackupService extends BaseSLDService {
	protected int backupServiceID;
	protected String backupServiceName;
	protected String backupServicePort;

	public UpdateBackupService() {
		super();
		backupServiceID = -1;
		backupServiceName = "";
		backupServicePort = "";
	}

	public int getBackupService() throws Exception {
		// For example, the name hostA produces BackupServices?$filter=Name%20eq%20%27hostA%27,
		// which is Name eq 'hostA' URL-encoded; the name itself is inserted as it is.
		SLDGetService getService = new SLDGetService(
				getSLDServiceURL() + "BackupServices?$filter=Name%20eq%20%27"
						+ backupServiceName + "%27");
		getService.setAcceptAsHtmlPage();
		getService.setContentTypeASForm();
		getService.setAdminUserCredential(new UserCredential(adminUserName,
				adminUserPass));
		CloseableHttpResponse httpRes = null;
		try {
			httpRes = getService.execute();
			input = httpRes.getEntity().getContent();
			getDocument();
			if (document == null) {
				throw new Exception(
						"Connection failed, please confirm that the SLD address is correct and SLD is started");
			}

			NodeList nodes = document.getElementsByTagName("d:ID");
			// Only the first matching d:ID is used, and no match falls through to -1.
			if ((nodes != null) && (nodes.getLength() != 0)) {
				return Integer.parseInt(nodes.item(0).getTextContent());
			}
		} finally {
			StreamUtils.close(httpRes);
		}

		return -1;
	}

	public boolean updateBackupService() throws Exception {
		if (this.backupServiceID == -1) {
			this.backupServiceID = getBackupService();
		}

		if (this.backupServiceID == -1) {
			throw new Exception("Unable to retreive BackupService");
		}
		SLDMergeService mergeService = new SLDMergeService(getSLDServiceURL() + "BackupServices" + "(" + this.backupServiceID + ")");
		mergeService.setAcceptAsHtmlPage();
		mergeService.setContentTypeASJSON();
		mergeService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
		mergeService.addHeader("SBO-SLD-APP-ID", "<SLD-APP-ID>");
		mergeService.setRequestData(this.data);

		CloseableHttpResponse httpRes = null;
		try {
			httpRes = mergeService.execute();
			this.input = httpRes.getEntity().getContent();

			// Success is judged solely by a non-null content stream.
			if (this.input == null)
				throw new Exception(
						"Can not connect to the backup service to be registered.");
		} finally {
			StreamUtils.close(httpRes);
		}
		return true;
	}

	@Override
	public void parseParams(String[] args) throws Exception {
		// Each option appends a "key":"value", pair; the trailing comma is cut off when the object
		// is closed at the end.
		this.data = "{";

		for (int i = 0; i < args.length; i++)
			if (args[i].equalsIgnoreCase("-addr")) {
				this.sldAddr = args[++i];
			} else if (args[i].equalsIgnoreCase("-url")) {
				String server = args[++i];
				this.data += "\"Link\":\"" + server + "\",";
			} else if (args[i].equalsIgnoreCase("-dburl")) {
				String server = args[++i];
				// For example, -dburl dbhost:30015 gives Name and Hostname dbhost and Port 30015.
				// Only the first colon splits the value, and the rest must parse as a positive
				// integer, or parseInt or the check below throws.
				int colonIndex = server.indexOf(":");
				if (colonIndex == -1) {
					throw new Exception(
							"Invalid url format, it should contain \"hostname:port\"");
				}
				this.backupServiceName = server.substring(0, colonIndex);
				this.backupServicePort = server.substring(colonIndex + 1);

				if ((this.backupServiceName == null)
						|| (this.backupServiceName.isEmpty())
						|| (this.backupServicePort == null)
						|| (this.backupServicePort.isEmpty())
						|| (Integer.parseInt(this.backupServicePort) <= 0)) {
					throw new Exception(
							"Invalid url format, it should begin with \"http(s)://hostname:port\"");
				}
				this.data += "\"Name\":\"" + this.backupServiceName + "\",";

				this.data += "\"Port\":\"" + this.backupServicePort + "\",";

				this.data += "\"Machine\":"
						+ "{\"Hostname\":\"" + this.backupServiceName
						+ "\"}" + ",";
			} else if (args[i].equalsIgnoreCase("-desc")) {
				this.data = (this.data + "\"Description\":\"" + args[++i] + "\",");
			} else if (args[i].equalsIgnoreCase("-stat")) {
				this.data = (this.data + "\"Status\":\"" + args[++i] + "\",");
			} else if (args[i].equalsIgnoreCase("-lcstat")) {
				this.data = (this.data + "\"LifeCycleStatus\":\"" + args[++i] + "\",");
			} else if (args[i].equalsIgnoreCase("-ver")) {
				this.data = (this.data + "\"Version\":\"" + args[++i] + "\",");
			} else if (args[i].equalsIgnoreCase("-id")) {
				this.backupServiceID = Integer.parseInt(args[++i]);
			} else if (args[i].equalsIgnoreCase("-siteusername")
					|| args[i].equalsIgnoreCase("-siteuserpwd")) {
				i++;
			} else {
				throw new Exception("Invalid parameter " + args[i]);
			}

		// Either an explicit -id or a Name taken from -dburl is required.
		if ((this.backupServiceID == -1) && (!this.data.contains("Name"))) {
			throw new Exception(
					"Please make sure that all required parameters are completed");
		}

		// Replaces the last character, the trailing comma, with the closing brace. When -id was
		// the only data given, data is just "{" and becomes "}".
		this.data = (this.data.substring(0, this.data.length() - 1) + "}");
	}

	@Override
	public boolean processService() throws Exception {
		return updateBackupService();
	}
}
