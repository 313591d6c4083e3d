/*
 * Registration model for the common database schema service, which carries database credentials
 * and a backup path instead of host data. Its JSON comes from a fixed template that is filled only
 * after each required value passes an Assert.hasLength check, and cloud registration reuses that
 * same JSON. It needs no database binding and is not a dominant service-unit binding.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;
import com.sap.b1.sld.common.utils.Assert;
import com.sap.b1.sld.common.utils.StringUtils;

@SPEntity(name = "CommonDBServices")
public class SPInfo4CommonDBService extends SPInfo {

    /**
     * Six %s slots, filled in order: schema name, server type, bound database name, user name,
     * password and backup path.
     */
    private static final String REGISTER_TEMPLATE_JSON = "{\"CommonDB\":\"%s\","
            + "\"ServerType\":\"%s\"," + "\"DBInstance\":\"%s\"," + "\"Username\":\"%s\","
            + "\"Password\":\"%s\"," + "\"BackupFilePath\":\"%s\"}";

    /**
     * Starts with a value, so the schema name need not be set before registering.
     */
    private String commonSchemaName = "SBOCOMMON";
    private String DBUserName;
    private String DBUserPassword;
    private String backupFilePath;

    @Override
    public boolean isDBBindingRequired() {
        return false;
    }

    @Override
    public boolean isDominantSUBinding() {
        return false;
    }

    public SPInfo4CommonDBService() {
        super();
        spType = SPType.CommonDBServices;
        // Server type starts as HANADB, so it need not be set before registering.
        setServerType("HANADB");
    }

    @Override
    public String toJSON4Regisration() {

        // Each mandatory value is checked with a message naming it, all ahead of the format call.
        Assert.hasLength(commonSchemaName, "The name of common schema is mandatory for register");
        Assert.hasLength(getServerType(), "DB server type is mandatory for register");
        Assert.hasLength(getBoundDBName(), "Target DB server(MSSQLSERVER/HANADB) is mandatory for register");
        Assert.hasLength(DBUserName, "DB user name is mandatory for register");
        Assert.hasLength(DBUserPassword, "Password of DB user is mandatory for register");
        Assert.hasLength(backupFilePath, "Backup file path of Common schema is mandatory for register");

        // Server type and bound database name are inserted as they are; the other four values pass
        // through escapeJSON first.
        return String.format(REGISTER_TEMPLATE_JSON, StringUtils.escapeJSON(commonSchemaName), getServerType(), getBoundDBName(),
                StringUtils.escapeJSON(DBUserName), StringUtils.escapeJSON(DBUserPassword), StringUtils.escapeJSON(backupFilePath));
    }

    @Override
    public String toJSON4CloudRegistration() {
        return this.toJSON4Regisration();
    }

    public String getCommonSchemaName() {
        return commonSchemaName;
    }

    public void setCommonSchemaName(String commonSchemaName) {
        this.commonSchemaName = commonSchemaName;
    }

    public String getDBUserName() {
        return DBUserName;
    }

    public void setDBUserName(String dBUserName) {
        DBUserName = dBUserName;
    }

    public String getDBUserPassword() {
        return DBUserPassword;
    }

    public void setDBUserPassword(String dBUserPassword) {
        DBUserPassword = dBUserPassword;
    }

    public String getBackupFilePath() {
        return backupFilePath;
    }

    public void setBackupFilePath(String backupFilePath) {
        this.backupFilePath = backupFilePath;
    }

}
