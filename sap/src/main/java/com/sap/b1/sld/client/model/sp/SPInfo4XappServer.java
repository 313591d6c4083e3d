/*
 * Registration model for an XApp service that needs a database binding but is not a dominant
 * service-unit binding and has no detail entity name.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "XAppServices")
public class SPInfo4XappServer extends SPInfo {

    public SPInfo4XappServer() {
        super();
        spType = SPType.XAppServices;
    }

    @Override
    public boolean isDBBindingRequired() {
        return true;
    }

    @Override
    public boolean isDominantSUBinding() {
        return false;
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        // Same Name, Port and AccessURL layout as the mailer and mobile types; host name and port
        // both come from the single getHostInfo call.
        sb.append("{").append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"Port\":\"" + hostData.getPort() + "\",").append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public String getDetailEntityName() {
        return null;
    }
}
