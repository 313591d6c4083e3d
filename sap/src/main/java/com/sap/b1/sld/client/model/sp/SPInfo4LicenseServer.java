/*
 * Registration model for a license server. toBaseJSON writes name and port plus the admin user
 * name, admin password, license files and hardware key, each only when StringUtils.isEmpty reports
 * a value; toJSON4Regisration wraps that in braces and adds the access URL and the shared fields.
 * It reports no detail entity name.
 */
package com.sap.b1.sld.client.model.sp;

import com.sap.b1.sld.client.model.HostInfo;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.sp.annotation.SPEntity;
import com.sap.b1.sld.common.utils.StringUtils;

@SPEntity(name = "LicenseServers")
public class SPInfo4LicenseServer extends SPInfo {
    private String adminUserName;

    private String adminUserPassword;

    private String licenseFiles;

    private String hardwareKey;

    public SPInfo4LicenseServer() {
        super();
        spType = SPType.LicenseServers;
    }

    /**
     * Returns a fragment without braces in which every field, including the last, ends with a
     * comma, so the caller must append more fields after it.
     */
    private String toBaseJSON() {

        HostInfo hostData = this.getHostInfo();

        StringBuilder sb = new StringBuilder();

        sb.append("\"Name\":\"" + hostData.getHostName() + "\",").append(
                "\"Port\":\"" + hostData.getPort() + "\",");

        // Optional fields are skipped rather than written empty; with only the admin name "adm"
        // set on host "lic" port 40000 the fragment is
        // "Name":"lic","Port":"40000","SiteUsername":"adm",.
        if (!StringUtils.isEmpty(this.getAdminUserName())) {
            sb.append("\"SiteUsername\":\"" + this.getAdminUserName() + "\",");
        }

        if (!StringUtils.isEmpty(this.getAdminUserPassword())) {
            sb.append("\"SiteUserPassword\":\"" + this.getAdminUserPassword() + "\",");
        }

        if (!StringUtils.isEmpty(this.getLicenseFiles())) {
            sb.append("\"LicenseFiles\":\"" + this.getLicenseFiles() + "\",");
        }

        if (!StringUtils.isEmpty(this.getHardwareKey())) {
            sb.append("\"HardwareKey\":\"" + this.getHardwareKey() + "\",");
        }

        return sb.toString();
    }

    @Override
    public String toJSON4Regisration() {

        StringBuilder sb = new StringBuilder();

        // Order matters: the base fragment's trailing comma is followed by AccessURL, whose own
        // comma leads into the shared fields.
        sb.append("{").append(this.toBaseJSON()).append("\"AccessURL\":\"" + getAccessURL() + "\",")
                .append(this.toCommonJSON4Registration()).append("}");

        return sb.toString();
    }

    @Override
    public String getDetailEntityName() {
        return null;
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    public void setAdminUserName(String adminUserName) {
        this.adminUserName = adminUserName;
    }

    public String getAdminUserPassword() {
        return adminUserPassword;
    }

    public void setAdminUserPassword(String adminUserPassword) {
        this.adminUserPassword = adminUserPassword;
    }

    public String getLicenseFiles() {
        return licenseFiles;
    }

    public void setLicenseFiles(String licenseFiles) {
        this.licenseFiles = licenseFiles;
    }

    public String getHardwareKey() {
        return hardwareKey;
    }

    public void setHardwareKey(String hardwareKey) {
        this.hardwareKey = hardwareKey;
    }
}
