/*
 * Deletes backup services through the OD login and the sld0100 interface. The constructor swaps in
 * LoginOD and sets the OD flag. processService logs in, rewrites sldAddr from /sld/sld.svc to
 * /sld/sld0100.svc, and runs the inherited deletion, returning true even when nothing matched.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletebackupservicesod")
class DeleteBackupServiceOD extends DeleteBackupService {
    @Override
    protected void setODInterfaceAddr() {
        String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
        sldAddr = tmpSLDAddr + "/sld/sld0100.svc/BackupServices";
    }

    public DeleteBackupServiceOD() {
        loginService = new LoginOD();
        setIsOD(true);
    }

    @Override
    public boolean processService() throws Exception {
        try {
            // set user information to header for each request except login request
            loginService.processService();

            setODInterfaceAddr();
            deleteBackupServices();

            return true;
        } catch (Exception e) {
            throw e;
        }
    }
}
