/*
 * Runs the backup-path update for OD. It logs in through LoginOD and, after login, points the
 * request at the sld0100 endpoint before posting.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "commonaddbackuppathod")
class UpdateCommonDBOD extends UpdateCommonDB {

	@Override
	protected void setODInterfaceAddr() {
    	// Requires sldAddr to contain "/sld/sld.svc", otherwise substring throws.
    	String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
    	sldAddr = tmpSLDAddr + "/sld/sld0100.svc/AddBackupPathToDatabaseInstance";
    }
	
	public UpdateCommonDBOD() {
		loginService = new LoginOD();
		setIsOD(true);
	}
	
	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			setODInterfaceAddr();	
			return updateCommonDb();
		} catch (Exception e) {
			throw e;
		}
	}

}
