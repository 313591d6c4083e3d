/*
 * Deletes every backup service entry whose Link matches the -url value. parseParams passes the
 * arguments to Login, reads -addr and -url, and turns sldAddr into the sld.svc BackupServices
 * collection URL. processService logs in and then calls deleteBackupServices, which lists the
 * collection and walks the child elements of each m:properties entry. The fields are protected so
 * DeleteBackupServiceOD can swap in its own login and address before the same deletion runs.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service(name = "deletebackupservices")
public class DeleteBackupService extends BaseSLDService {
    protected Login loginService = null;

    protected String hostName = null;

    protected String hostPort = null;

    /**
     * Link value given by -url, compared case-insensitively with each entry's d:Link.
     */
    protected String hostLink = null;

    public DeleteBackupService() {
        initVar();
        loginService = new Login();
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            loginService.parseParams(params);
            data = "{}";

            for (int i = 0; i < params.length; i++) {
                // service address
                if (params[i].equalsIgnoreCase("-addr")) {
                    i++;
                    sldAddr = params[i];
                }
                // host url
                else if (params[i].equalsIgnoreCase("-url")) {
                    i++;
                    hostLink = params[i];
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

            // http or https
            if (sldAddr.indexOf("http") == -1) {
                sldAddr = "https://" + sldAddr;
            }

            sldAddr += "/sld/sld.svc/BackupServices";
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns true when at least one entry was deleted; with no match it records an error message
     * and returns false instead of throwing. sldAddr itself is never changed here, so each DELETE
     * in the loop builds on the same collection URL.
     */
    protected boolean deleteBackupServices() throws Exception {
        String ID = null;

        try {
            // get the service information by hostLink
            httpsConn = loginService.getHttpsConnection();
            httpsConn.openConnection("GET", sldAddr);
            input = httpsConn.getResponse();
            getDocument();
            if (document == null) {
                throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
            }

            // An empty listing yields zero entries, so the method ends with isFound false and the
            // error message.
            NodeList properties = document.getElementsByTagName("m:properties");
            boolean isFound = false;

            if (properties == null) {
                throw new Exception("The specified service did not register to the SLD");
            }

            for (int i = 0; i < properties.getLength(); i++) {
                Node node = properties.item(i).getFirstChild();
                String link = null;
                // an ID is paired only with the Link of its own entry
                ID = null;

                while (node != null) {
                    if (node.getNodeName().equalsIgnoreCase("d:Link")) {
                        link = node.getTextContent();
                    }

                    if (node.getNodeName().equalsIgnoreCase("d:ID")) {
                        ID = node.getTextContent();
                    }

                    // This test runs after each child, so it fires as soon as both the entry's
                    // d:Link and d:ID have been seen, whichever comes first.
                    if (hostLink.equalsIgnoreCase(link) && ID != null) {
                        // Delete the service information from SLD
                        httpsConn.openConnection("DELETE", sldAddr + "(" + ID + ")");
                        input = httpsConn.getResponse();

                        // Set values for next loop
                        isFound = true;
                        // Clearing both after the DELETE stops later children of the same entry
                        // from triggering a second delete of it.
                        ID = null;
                        link = null;
                    }

                    node = node.getNextSibling();
                }
            }

            if (!isFound) {
                setErrorMessage("Backup Service " + hostLink + " not found");
            }

            return isFound;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        // set user information to header for each request except login request
        loginService.processService();

        return deleteBackupServices();
    }
}
