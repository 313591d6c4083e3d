/*
 * Creates or updates a mailer (job service) entry in SLD. After logging in, processService points
 * sldAddr at the Mailers endpoint and searches by name, then by lowercased name. If nothing is
 * found it registers through the inherited registerMailers; otherwise it sends a MERGE to
 * Mailers(id). The outcome and id are written to returnMap.
 */
package com.sap.b1.sld.client.installer.service;

import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.HashMap;

import org.w3c.dom.NodeList;

@Service(name = "updatejobod")
public class UpdateJobService extends RegisterMailersOD {

	@Override
	protected void setODInterfaceAddr() {
		String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
		sldAddr = tmpSLDAddr + "/sld/sld0100.svc/Mailers";
	}

	public boolean updateMailer(int id, String url, String jobport, String servertype) throws Exception {
		boolean updated = true;
		// Relies on httpsConn having been set by searchMailer, which processService always calls
		// first.
		httpsConn.openConnection("MERGE", sldAddr + "(" + id + ")");
		httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("Port", jobport);
		if (!StringUtils.isEmpty(servertype)) {
			properties.put("ServerType", servertype);
		}
		if (!getIsOD())
			properties.put("Link", url);
		else
			properties.put("AccessURL", accessUrl);
		// Gson serialises the map, so quotes and backslashes in the values are escaped in the
		// JSON.
		String mergeData = new GsonBuilder().create().toJson(properties);
		httpsConn.send(mergeData.getBytes());
		input = httpsConn.getResponse();
		if (input == null) {
			throw new Exception("Update job service failed, please check input parameters");
		}
		return updated;
	}

	public int searchMailer(String mailername) throws Exception {
		httpsConn = loginService.getHttpsConnection();
		// Single quotes are doubled for the OData string literal before encoding, and any "+" the
		// encoder emits becomes %20.
		httpsConn.openConnection("GET", sldAddr + "?$filter=Name%20eq%20%27" + StringUtils.encodeURL(mailername.replace("'", "''")).replace("+", "%20") + "%27");
		input = httpsConn.getResponse();
		getDocument();
		if (document == null) {
			throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
		}
		NodeList nodes = document.getElementsByTagName("d:ID");
		if (nodes == null || nodes.getLength() == 0)
			return -1;
		return Integer.parseInt(nodes.item(0).getTextContent());
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			setODInterfaceAddr();

			boolean result;
			int id = searchMailer(name);
			// A second search with the lowercased name catches entries stored in lower case.
			if (id == -1) {
				id = searchMailer(name.toLowerCase());
			}
			if (id == -1) {
				id = registerMailers();
				// A registration counts as success only when the returned id is positive.
				result = id > 0;
			} else {
				result = updateMailer(id, accessUrl, port, servertype);
			}
			if (result) {
				returnMap.put("ReturnValue", "true");
				returnMap.put("ReturnContent", Integer.toString(id));
			}else {
				returnMap.put("ReturnValue", "false");
			}
			return result;
		} catch (Exception e) {
			throw e;
		}
	}
}
