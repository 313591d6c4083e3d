/*
 * Registration model for a service layer instance: it needs a database binding, uses the plain
 * entity name inside a service unit and reports no detail entity name.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "B1ServiceLayers")
public class SPInfo4B1ServiceLayer extends SPInfo {

    public SPInfo4B1ServiceLayer() {
        super();
        spType = SPType.B1ServiceLayers;
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        // The URL field joins host name and port, e.g. host "sl01" and port 50000 give
        // "sl01:50000"; the shared fields follow a trailing comma, just before the closing brace.
        sb.append("{")
                .append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"URL\":\"" + hostData.getHostName() + ":" + hostData.getPort() + "\",")
                .append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append("\"Version\":\"" + this.getValue(getVersion(), "") + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public boolean isDBBindingRequired() {
        return true;
    }

    @Override
    public String getNameInServiceUnit() {
        return getEntityName();
    }

    @Override
    public String getDetailEntityName() {
        return null;
    }
}
