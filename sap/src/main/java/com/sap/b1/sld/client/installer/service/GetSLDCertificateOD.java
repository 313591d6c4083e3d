/*
 * Fetches the SLD certificate through an OD logon, reusing GetSLDCertificate with a LoginOD helper
 * and the sld0100.svc path.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "sldcertificateod")
class GetSLDCertificateOD extends GetSLDCertificate {

    /**
     * since the OD sld interface address is different with local SLD, we need a seperated inherit 
     * class to handle this
     */
    @Override
    protected void setODInterfaceAddr(){
        String tmpSLDAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld.svc"));
        sldAddr = tmpSLDAddr + "/sld/sld0100.svc/GetSLDCertificate";
    }

    /**
     * Default constructor Set an flag to specify it's a OD request
     */
    public GetSLDCertificateOD() {
        loginService = new LoginOD();
        setIsOD(true);
    }

    @Override
    public boolean processService() throws Exception {
        try {
            loginService.processService();

            // The address is rewritten after logon, just before the request.
            setODInterfaceAddr();
            return getSLDCertificate();
        } catch (Exception e) {
            throw e;
        }

    }
}
