/*
 * Puts DeleteService on the LoginOD login and sets the OD flag. setODInterfaceAddr replaces the
 * /sld/sld.svc suffix with /sld/sld0100.svc/.
 */
package com.sap.b1.sld.client.installer.service;

class DeleteServiceOD extends DeleteService {

    DeleteServiceOD() {
        loginService = new LoginOD();
        setIsOD(true);
    }

    @Override
    protected void setODInterfaceAddr() {
        String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
        sldAddr = tmpSLDAddr + "/sld/sld0100.svc/";
    }
}
