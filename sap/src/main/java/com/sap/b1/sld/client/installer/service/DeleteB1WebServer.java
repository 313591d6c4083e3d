/*
 * Unregisters a B1 web server from the SLD, using the component ID stored in a dispatcher
 * configuration file. parseParams passes the arguments to a LoginOD and reads -addr and
 * -dispatcherConfigPath from the inherited paramData map. processService logs in and then calls
 * unregisterB1WebServer, which reads the identity from the file and sends a DELETE to that
 * B1WebServers entry.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.SLDInfoHolder;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.common.utils.StringUtils;

import java.util.Map;

@Service(name = "deleteB1WebServer")
class DeleteB1WebServer extends BaseSLDService {

    private String returnStr = null;

    private String dispatcherConfigPath;

    private String sldRootURL;

    private Login loginService = null;

    public DeleteB1WebServer() {
        initVar();
        loginService = new LoginOD();
        // Text written to returnMap under "ReturnContent" whenever unregisterB1WebServer fails,
        // before the exception is rethrown.
        returnStr = "[REGISTER_ID:NULL]";
    }

    private boolean unregisterB1WebServer() throws Exception {
        try {
            // The file location is set on SLDInfoXMLHolder before the holder is constructed, so
            // the new holder reads this file. A missing or empty identity entry throws a
            // RuntimeException.
            SLDInfoXMLHolder.setConfigFileLocation(dispatcherConfigPath);
            SLDInfoXMLHolder sldInfo = new SLDInfoXMLHolder();
            Map<String, String> sldMap = sldInfo.getStoredSLDInfo();

            String componentID = sldMap.get(SLDInfoHolder.LAB_SLD_SP_IDENTITY);

            if (StringUtils.isEmpty(componentID)) {
                throw new RuntimeException("Invalid configure file: " + dispatcherConfigPath);
            }

            String reqURL = String.format("%s/sld/sld0100.svc/%s(%s)", sldRootURL,
                    SPInfo.SPType.B1WebServers.name(), componentID);

            loginService.getHttpsConnection().openConnection("DELETE", reqURL);
            input = loginService.getHttpsConnection().getResponse();

            return true;
        } catch (Exception e) {
            returnMap.put("ReturnContent", returnStr);
            throw e;
        }
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {

            loginService.parseParams(params);

            sldRootURL = paramData.get("-addr");
            dispatcherConfigPath = paramData.get("-dispatcherConfigPath");

            if (StringUtils.isEmpty(dispatcherConfigPath)) {
                throw new IllegalArgumentException("Command \"dispatcherConfigPath\" is mandatory");
            }

        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        try {
            // set user information to header for each request except login
            // request
            loginService.processService();

            return unregisterB1WebServer();
        } catch (Exception e) {
            throw e;
        }
    }
}
