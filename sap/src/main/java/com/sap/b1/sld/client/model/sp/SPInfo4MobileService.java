/*
 * Registration model for a mobile service that needs a database binding; its registration JSON
 * lists name, port and access URL and then the shared fields.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "MobileServices")
public class SPInfo4MobileService extends SPInfo {

    public SPInfo4MobileService() {
        super();
        spType = SPType.MobileServices;
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        // The port is written as a quoted string, e.g. port 8443 gives "Port":"8443".
        sb.append("{").append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"Port\":\"" + hostData.getPort() + "\",").append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public boolean isDBBindingRequired() {
        return true;
    }
}
