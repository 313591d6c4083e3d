/*
 * Runs the installer jar from start to finish. For each prepared command line, it starts a
 * separate Java process running that jar, waits for the process to exit, and then prints what the
 * process wrote to standard output. The command lines register, retrieve and delete a backup
 * service, in that order.
 */
package com.sap.b1.sld.client.installer;

import java.io.InputStream;

public class test {

    public static void main(String[] args) {

        try {
            String jarPath = "C:\\P4\\workspace_user_0000\\BUSMB_B1\\SBO\\dev\\Tools\\SLDInstallerTool\\target\\SLDInstallerTool.jar";
            String javaPath = "C:\\Work_2012\\software\\sapjvm7-7.1.005.win.x86_32\\sapjvm_7\\bin\\java";
            String[] commandLines = {
                                     "-backupservice -url http://backup-host.example:8010/BackupService -addr http://localhost:8010 -siteusername B1SiteUser -siteuserpwd PASSWORD",
                                     "-retrievebackupservices -addr http://localhost:8010 -siteusername B1SiteUser -siteuserpwd PASSWORD",
                                     "-deletebackupservices -addr http://localhost:8010 -siteusername B1SiteUser -siteuserpwd PASSWORD",
                                     };
            for (int i = 0; i < commandLines.length; i++) {
                // The whole command is a single string that exec splits at spaces, so no path or
                // argument may contain a space.
                Process process = Runtime.getRuntime().exec(javaPath + " -jar " + jarPath + " " + commandLines[i]);
                // Output is read only after the process has exited, and only the bytes available
                // at that moment are taken.
                process.waitFor();
                InputStream inputStrm = process.getInputStream();
                byte[] data = new byte[inputStrm.available()];
                inputStrm.read(data, 0, data.length);
                if (commandLines[i].startsWith(CommonString.encryption)) {
                    System.out.println(new String(data));
                } else {
                    System.out.println(new String(data));
                }
                inputStrm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
