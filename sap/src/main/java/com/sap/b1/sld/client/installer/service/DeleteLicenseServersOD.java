/*
 * Deletes a license server over the OD interface. The address is switched to sld0100.svc before
 * LicenseServers is appended, because the switch cuts everything from /sld/sld.svc onward.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletelicenseserverod")
class DeleteLicenseServersOD extends DeleteServiceOD {
    @Override
    public boolean processService() throws Exception {
        // update sldAddr
        setODInterfaceAddr();
        sldAddr += "LicenseServers";

        return super.processService();
    }
}
