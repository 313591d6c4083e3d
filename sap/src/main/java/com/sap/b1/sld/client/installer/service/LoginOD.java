/*
 * Login variant registered as "loginod" that turns the OD flag on and, before logging in, cuts the
 * SLD address back to its root.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

@Service(name = "loginod")
class LoginOD extends Login {
    LoginOD() {
        super();

        setIsOD(true);
    }

    @Override
    protected void setODInterfaceAddr() {
        // login() appends the logon path itself, so only the root stays
        if (sldAddr.indexOf("sld/sld.svc") > 0 ||
                sldAddr.indexOf("/sld/sld0100.svc") > 0) {
            sldAddr = sldAddr.substring(0, sldAddr.indexOf("/sld/sld"));
        }
    }

    @Override
    public boolean processService() throws Exception {
        setODInterfaceAddr();
        return super.login();
    }
}
