/*
 * Checks that SPInfoBeanFactory finds the SPInfo4WorkflowServers subtype for WorkflowServers. Its
 * registration JSON must take Name from the URL's host and Port 443 from an https URL that gives
 * no port.
 */
package com.sap.b1.sld.client.model;

import static org.junit.Assert.assertTrue;

import com.sap.b1.sld.client.model.sp.SPInfo4WorkflowServers;

import org.junit.Test;

public class SPInfoBeanFactoryTest {

	@Test
	public void workflowServersAreFoundByPackageScan() {
		SPInfo spInfo = SPInfoBeanFactory.getSPInfo(SPInfo.SPType.WorkflowServers);
		assertTrue(spInfo instanceof SPInfo4WorkflowServers);

		spInfo.setAccessURL("https://localhost/workflow");
		String json = spInfo.toJSON4Regisration();
		assertTrue(json, json.contains("\"Name\":\"localhost\",\"Port\":\"443\""));
	}
}
