package com.sap.b1.sld.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SLDInfoXMLHolderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void storedInfoIsWrittenAndReadBack() {
		SLDInfoXMLHolder.setConfigFileLocation(folder.getRoot().getPath());
		Map<String, String> info = new HashMap<String, String>();
		info.put("sldSchema", "https");
		info.put("sldAddr", "localhost");
		info.put("sldPort", "30443");
		info.put("sldServiceUser", "svcUser");
		info.put("sldServiceUserPassword", "test-token");
		info.put("sldSPType", "B1WebServers");
		info.put("sldSPIdentity", "7");

		SLDInfoXMLHolder holder = new SLDInfoXMLHolder();
		holder.updateSLDInfo(info);

		assertTrue(new File(folder.getRoot(), SLDInfoXMLHolder.DEF_CONFIG_FILE).isFile());
		assertEquals(info, holder.getStoredSLDInfo());
	}
}
