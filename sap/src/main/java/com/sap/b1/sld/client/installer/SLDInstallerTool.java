/*
 * Runs one installer command from the command line and prints its result map as a single line. The
 * first argument picks a service from SLDStatelessServiceBuilder. The remaining arguments go to
 * handleParams, and processService runs after that. Any exception is recorded in that service's
 * messages instead of leaving main.
 */
package com.sap.b1.sld.client.installer;

import com.sap.b1.sld.client.installer.service.BaseSLDService;
import com.sap.b1.sld.client.installer.service.SLDStatelessServiceBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SLDInstallerTool {

    public final static String APPID_INSTALLER = "5645523035534C44456C656374726F6E69632046696C65204D616E616765723A2D303138323932383536373032353035B2B2A3812AB7CA63DC3BCB727A25A8BA0F1D7513";

    public static void main(String[] args) {


        Map<String, String> resultMap = new HashMap<String, String>();
        if (args.length > 0) {
            // An unknown first argument gives a null service and leads to the invalidServiceName
            // reply below.
            BaseSLDService sldInstallerToolService = SLDStatelessServiceBuilder.getServiceInstance(args[0]);
            if (sldInstallerToolService != null) {

                try {
                    // For the arguments -login -addr x, the service receives only -addr x.
                    String[] params = Arrays.copyOfRange(args, 1, args.length);
                    sldInstallerToolService.handleParams(params);
                    sldInstallerToolService.processService();
                } catch (Exception e) {
                    // ReturnValue becomes false and ErrorMessage takes the exception's message,
                    // which can be null.
                    sldInstallerToolService.addMessage(CommonString.returnValue, "false");
                    sldInstallerToolService.addMessage(CommonString.errorMessage, e.getMessage());
                }
                System.out.println(BaseSLDService.parseMapToString(sldInstallerToolService.getMessages()));
                return;
            }
            resultMap.put(CommonString.returnValue, "false");
            resultMap.put(CommonString.errorMessage, CommonString.invalidServiceName + args[0]);
            System.out.println(BaseSLDService.parseMapToString(resultMap));
            return;
        } else {
            // With no arguments at all, only the invalidParam text is reported.
            resultMap.put(CommonString.returnValue, "false");
            resultMap.put(CommonString.errorMessage, CommonString.invalidParam);
            System.out.println(BaseSLDService.parseMapToString(resultMap));
            return;
        }
    }
}
