/*
 * Removes registered xApp services through the SLD XAppServices endpoint. parseParams checks the
 * arguments and builds both the base endpoint and a query URL. processService logs in through the
 * Login instance, then deleteXAppServices queries the matching entries and sends one DELETE per
 * returned ID. The Login instance parses the same arguments and supplies the HTTPS connection for
 * every request. Without -url the query has no filter, so every listed service is deleted.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "delxapp")
public class DeleteXApp extends BaseSLDService {
    private Login loginService = null;
    private String xappUrl = null;

    public DeleteXApp() {
        this.initVar();
        this.loginService = new Login();
    }

    /**
     * Login.parseParams reads the same array first; here -siteusername and -siteuserpwd are
     * skipped together with their values, and any other unknown flag throws. The -url value goes
     * between %27 quotes as it is, giving the filter Link eq '<url>'.
     */
    public void parseParams(String[] args) throws Exception {
        try {
            this.loginService.parseParams(args);
            this.data = "{}";
            String serviceURL = null;

            for(int i = 0; i < args.length; ++i) {
                if (args[i].equalsIgnoreCase("-addr")) {
                    ++i;
                    this.sldAddr = args[i];
                } else if (args[i].equalsIgnoreCase("-url")) {
                    ++i;
                    serviceURL = args[i];
                } else {
                    if (!args[i].equalsIgnoreCase("-siteusername") && !args[i].equalsIgnoreCase("-siteuserpwd")) {
                        throw new Exception("Invalid parameter " + args[i]);
                    }

                    ++i;
                }
            }

            if (this.sldAddr.indexOf("http") == -1) {
                this.sldAddr = "https://" + this.sldAddr;
            }

            this.sldAddr = this.sldAddr + "/sld/sld0100.svc/XAppServices";
            this.xappUrl = this.sldAddr;
            if (serviceURL != null) {
                this.xappUrl = this.xappUrl + "?$filter=Link%20eq%20%27" + serviceURL + "%27";
            }

        } catch (Exception e) {
            throw e;
        }
    }

    private boolean deleteXAppServices() throws Exception {
        try {
            this.httpsConn = this.loginService.getHttpsConnection();
            this.httpsConn.openConnection("GET", this.xappUrl);
            this.input = this.httpsConn.getResponse();
            this.getDocument();
            // Fall back to matching the AccessURL when no service matches the link
            if (this.document == null) {
                // Every occurrence of Link in the URL is replaced, which turns the filter into
                // AccessURL eq '<url>'. Without -url the URL has no Link, so the same query runs
                // again.
                this.xappUrl = this.xappUrl.replace("Link", "AccessURL");
                this.httpsConn.openConnection("GET", this.xappUrl);
                this.input = this.httpsConn.getResponse();
                this.getDocument();
            }

            if (this.document == null) {
                throw new Exception("The specified xApp service not found");
            } else {
                // Each d:ID element in the response names one matching entry, and blank IDs are
                // skipped. For example, IDs 3 and 7 lead to DELETE calls on XAppServices(3) and
                // XAppServices(7), with each response read in turn.
                NodeList xappIDList = this.document.getElementsByTagName("d:ID");
                if (xappIDList != null && xappIDList.getLength() != 0) {
                    for(int i = 0; i < xappIDList.getLength(); ++i) {
                        String ID = xappIDList.item(i).getTextContent();
                        if (ID != null && !ID.isEmpty()) {
                            this.httpsConn.openConnection("DELETE", this.sldAddr + "(" + ID + ")");
                            // The app-ID header is added only when the login reports getIsOD() as
                            // true.
                            if (this.loginService.getIsOD()) {
                                this.httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", RegisterXApp.APPID);
                            }

                            this.input = this.httpsConn.getResponse();
                        }
                    }

                    return true;
                } else {
                    throw new Exception("There is no XApp service registered");
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean processService() throws Exception {
        try {
            this.loginService.processService();
            this.deleteXAppServices();
            // Returns false once the deletion completes; any failure reaches the caller only as an
            // exception.
            return false;
        } catch (Exception e) {
            throw e;
        }
    }
}
