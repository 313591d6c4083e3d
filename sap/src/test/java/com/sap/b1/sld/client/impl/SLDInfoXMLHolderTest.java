/*
 * Writes a full SLD info map through SLDInfoXMLHolder into a temporary folder, then checks the
 * file on disk and the map read back from it. The folder is a per-test rule, so the default config
 * file name never collides with one from another test.
 */
package com.sap.b1.sld.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SLDInfoXMLHolderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void storedInfoIsWrittenAndReadBack() throws Exception {
		SLDInfoXMLHolder.setConfigFileLocation(folder.getRoot().getPath());
		Map<String, String> info = new HashMap<String, String>();
		info.put("sldSchema", "https");
		info.put("sldAddr", "localhost");
		info.put("sldPort", "30443");
		// The accented user name checks that non-ASCII text survives the write and read.
		info.put("sldServiceUser", "svcUs\u00e9r");
		info.put("sldServiceUserPassword", "test-token");
		info.put("sldSPType", "B1WebServers");
		info.put("sldSPIdentity", "7");

		SLDInfoXMLHolder holder = new SLDInfoXMLHolder();
		holder.updateSLDInfo(info);

		File file = new File(folder.getRoot(), SLDInfoXMLHolder.DEF_CONFIG_FILE);
		assertTrue(file.isFile());
		// The raw UTF-8 text of the file must not contain the token, yet the map read back still
		// equals the input, so the password is stored in another form and restored on reading.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("test-token"));
		assertEquals(info, holder.getStoredSLDInfo());
	}
}
