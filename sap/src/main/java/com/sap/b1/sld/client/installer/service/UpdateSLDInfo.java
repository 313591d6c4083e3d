/*
 * Writes the SLD address into an SP client XML configuration file. parseParams reads the file path
 * from paramData rather than from the argument array. processService loads the stored values,
 * splits sldRootURL into scheme, host and port, replaces those three entries and saves the map
 * back.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.Map;

@Service(name="updateSLDInfo")
public class UpdateSLDInfo extends BaseSLDService {
	
	private String spConfigFile = null;
	
	@Override
	public void parseParams(String[] params) throws Exception {
		spConfigFile = paramData.get("-spClientConfigPath");
		// A missing or blank path stops here with an unchecked exception, before any file is
		// touched.
		if (spConfigFile == null || spConfigFile.trim().isEmpty()) {
			throw new RuntimeException("Please provide valid path for SP configuration file");
		}
	}

	@Override
	public boolean processService() throws Exception {
		SLDInfoXMLHolder.setConfigFileLocation(spConfigFile);
		SLDInfoXMLHolder xmlHolder = new SLDInfoXMLHolder();
		Map<String, String> sldData = xmlHolder.getStoredSLDInfo();
		// Entries 0, 1 and 2 of the result are stored as the scheme, the address and the port.
		String[] hostInfo = StringUtils.getHostInfoFromURL(sldRootURL);
		sldData.put(SLDInfoHolder.LAB_SLD_SCHEMA, hostInfo[0]);
		sldData.put(SLDInfoHolder.LAB_SLD_ADDRES, hostInfo[1]);
		sldData.put(SLDInfoHolder.LAB_SLD_PORT, hostInfo[2]);
		
		xmlHolder.updateSLDInfo(sldData);
		return true;
	}
}
