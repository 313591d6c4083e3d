/*
 * Registration model for a backup service with no detail entity name; on-premise and cloud
 * registration produce the same JSON.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "BackupServices")
public class SPInfo4BackupServer extends SPInfo {

    public SPInfo4BackupServer() {
        super();
        spType = SPType.BackupServices;
    }

    @Override
    public String toJSON4CloudRegistration() {
        return this.toJSON4Regisration();
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

        // Unlike most service types here, the access URL is sent under the key Link, and the port
        // gets its own Port field instead of a host:port URL.
        sb.append("{").append("\"Name\":\"" + hostData.getHostName() + "\",")
                .append("\"Port\":\"" + hostData.getPort() + "\",").append("\"Link\":\"" + getAccessURL() + "\",")
                .append(toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public String getDetailEntityName() {
        return null;
    }
}
