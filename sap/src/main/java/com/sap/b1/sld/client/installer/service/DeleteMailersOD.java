/*
 * Deletes a mailer over the OD interface. setODInterfaceAddr first replaces /sld/sld.svc and
 * everything after it with /sld/sld0100.svc/, then Mailers is appended before the inherited
 * deletion.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletemailerod")
class DeleteMailersOD extends DeleteServiceOD {
    @Override
    public boolean processService() throws Exception {
        try {
            // update sldAddr
            setODInterfaceAddr();
            sldAddr += "Mailers";

            return super.processService();
        } catch (Exception e) {
            throw e;
        }
    }
}
