/*
 * Registration model for a web server whose access URL is normalized to the dispatcher path; its
 * JSON carries name, host:port URL and access URL followed by the shared registration fields, and
 * inside a service unit it is named by the plain entity name.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "B1WebServers")
public class SPInfo4B1WebServer extends SPInfo {

    public SPInfo4B1WebServer() {
        super();
        spType = SPType.B1WebServers;
    }

    @Override
    public String getNameInServiceUnit() {
        return getEntityName();
    }

    /**
     * The access URL always ends with the dispatcher path.
     */
    @Override
    public String getAccessURL() {
        String url = super.getAccessURL();
        if (url.endsWith("/dispatcher") || url.endsWith("/dispatcher/")) {
            return url;
        }

        if (url.endsWith("/")) {
            return url + "dispatcher";
        }

        return url + "/dispatcher";
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        sb.append("{")
                .append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"URL\":\"" + hostData.getHostName() + ":" + hostData.getPort() + "\",")
                .append("\"AccessURL\":\"" + getAccessURL() + "\",").append(toCommonJSON4Registration())
                .append("}");

        return sb.toString();
    }
}
