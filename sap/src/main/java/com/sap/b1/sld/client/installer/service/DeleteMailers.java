/*
 * Deletes a registered mailer by appending Mailers to the sld.svc base address, then running
 * DeleteService's login, lookup and delete.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "deletemailer")
class DeleteMailers extends DeleteService {
    @Override
    public boolean processService() throws Exception {
        try {
            // update sldAddr
            sldAddr += "Mailers";

            return super.processService();
        } catch (Exception e) {
            throw e;
        }
    }
}
