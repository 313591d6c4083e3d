/*
 * Registration model for a mailer: its JSON carries name, port and access URL before the shared
 * fields, and it reports no detail entity name.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;

@SPEntity(name = "Mailers")
public class SPInfo4MailerServer extends SPInfo {

    public SPInfo4MailerServer() {
        super();
        spType = SPType.Mailers;
    }

    /**
     * Unlike the web server and service layer types, a mailer is named inside a service unit by
     * its singular entity name.
     */
    @Override
    public String getNameInServiceUnit() {
        return this.getSingularEntityName();
    }

    @Override
    public String toJSON4Regisration() {

        HostInfo hostData = getHostInfo();

        StringBuilder sb = new StringBuilder();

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
