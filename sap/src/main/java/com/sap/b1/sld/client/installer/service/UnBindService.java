/*
 * Registered as the "unbind" service, it accepts any arguments without reading them, and
 * processService returns false without doing anything else.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "unbind")
class UnBindService extends BaseSLDService {
	@Override
	public void parseParams(String[] args) throws Exception {
	
	}

	@Override
	public boolean processService() throws Exception {
		return false;
	}
}
