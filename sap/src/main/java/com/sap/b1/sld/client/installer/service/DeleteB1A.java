/*
 * Removes a B1A analytics service from the SLD by its ID. parseParams reads -addr and -id and
 * turns sldAddr into the AnalyticsServices collection URL. processService logs in through Login
 * and then calls deleteB1a, which lists the collection, confirms the ID is present and sends a
 * DELETE for that entry. parseParams has to run first, since deleteB1a reads the URL and ID it
 * stores.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "deleteb1a")
public class DeleteB1A extends BaseSLDService {
    private Login loginService = null;

    /**
     * ID given by -id; it is compared case-insensitively with each listed d:ID and then placed in
     * brackets after the collection URL.
     */
    private String b1aID = null;

    public DeleteB1A() {
        initVar();
        loginService = new Login();
    }

    public boolean deleteB1a() throws Exception {
        try {
            httpsConn = loginService.getHttpsConnection();

            // check if the B1A specified in the ID exists
            httpsConn.openConnection("GET", sldAddr);
            input = httpsConn.getResponse();
            getDocument();
            if (document == null) {
                throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
            }
            // Every d:ID in the feed is checked. An empty list means no B1A is registered at all,
            // which gets its own message, distinct from the case where this ID is absent.
            NodeList IDList = document.getElementsByTagName("d:ID");

            if (IDList == null || IDList.getLength() == 0) {
                throw new Exception("There is no B1A service registered");
            }

            boolean idExist = false;
            for (int i = 0; i < IDList.getLength(); i++) {
                String ID = IDList.item(i).getTextContent();
                if (ID.equalsIgnoreCase(this.b1aID)) {
                    idExist = true;
                }
            }
            if (!idExist)
                throw new Exception("The specified service did not register to the SLD");

            // delete B1A
            sldAddr += "(" + b1aID + ")";
            httpsConn.openConnection("DELETE", sldAddr);
            input = httpsConn.getResponse();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        // set user information to header for each request except login request
        loginService.processService();

        return deleteB1a();
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            // Login parses the full array first; below, the site user name and password values are
            // only stepped over so they aren't reported as invalid.
            loginService.parseParams(params);
            data = "{}";

            for (int i = 0; i < params.length; i++) {
                // service address
                if (params[i].equalsIgnoreCase("-addr")) {
                    i++;
                    sldAddr = params[i];
                }
                // B1A Service ID
                else if (params[i].equalsIgnoreCase("-id")) {
                    i++;
                    b1aID = params[i];
                }
                // service site username
                else if (params[i].equalsIgnoreCase("-siteusername")) {
                    i++;
                }
                // service site user password
                else if (params[i].equalsIgnoreCase("-siteuserpwd")) {
                    i++;
                }
                // invalid input
                else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            if (b1aID == null) {
                throw new Exception("Please make sure that all required parameters are completed");
            }

            if (sldAddr.indexOf("http") == -1) {
                sldAddr = "https://" + sldAddr;
            }

            sldAddr += "/sld/sld0100.svc/AnalyticsServices";
        } catch (Exception e) {
            throw e;
        }
    }
}
