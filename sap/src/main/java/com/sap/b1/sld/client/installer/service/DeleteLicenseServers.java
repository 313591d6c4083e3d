/*
 * Deletes a registered license server by appending LicenseServers to the sld.svc base address,
 * then running DeleteService's login, lookup and delete.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletelicenseserver")
class DeleteLicenseServers extends DeleteService {
    @Override
    public boolean processService() throws Exception {
        // update sldAddr
        sldAddr += "LicenseServers";

        return super.processService();
    }
}
