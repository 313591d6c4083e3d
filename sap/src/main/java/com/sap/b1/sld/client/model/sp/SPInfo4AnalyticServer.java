/*
 * Describes an analytics service for registration: it marks the service as needing a database
 * binding but not a dominant service-unit binding. It renders a one-line JSON body of host name,
 * host:port URL, access URL, version and then the shared fields from toCommonJSON4Registration,
 * with the access URL forced to end in the Enablement path.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "AnalyticsServices")
public class SPInfo4AnalyticServer extends SPInfo {

    @Override
    public boolean isDBBindingRequired() {
        return true;
    }

    @Override
    public boolean isDominantSUBinding() {
        return false;
    }

    public SPInfo4AnalyticServer() {
        super();
        spType = SPType.AnalyticsServices;
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        sb.append("{")
                .append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"URL\":\"" + hostData.getHostName() + ":" + hostData.getPort() + "\",")
                .append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append("\"Version\":\"" + this.getValue(getVersion(), "") + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public String getAccessURL() {
        if (!super.getAccessURL().endsWith("/Enablement") && !super.getAccessURL().endsWith("/Enablement/")) {
            return super.getAccessURL() + "/Enablement";
        }
        return super.getAccessURL();
    }
}
