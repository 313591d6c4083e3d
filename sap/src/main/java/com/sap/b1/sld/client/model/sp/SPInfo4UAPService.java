/*
 * Registration model for a UAP service whose JSON holds name, port and access URL followed by the
 * shared registration fields; all other behavior is inherited unchanged.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "UAPServices")
public class SPInfo4UAPService extends SPInfo {

    public SPInfo4UAPService() {
        super();
        spType = SPType.UAPServices;
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        // Each field closes with a comma, and the output of toCommonJSON4Registration sits between
        // the last one and the closing brace.
        sb.append("{").append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"Port\":\"" + hostData.getPort() + "\",").append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

}
