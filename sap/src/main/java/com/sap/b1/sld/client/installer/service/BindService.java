/*
 * Links an xApp or B1A service registered in the SLD to the service unit of a common database.
 * parseParams reads the command-line flags and builds the lookup URLs. processService logs in
 * through Login and then calls bindService. bindService finds the service's numeric ID with a
 * filtered GET, then finds the service unit whose database instance name equals dburl, then sends
 * a MERGE that points that unit at the service. parseParams must run first, because bindService
 * reads the type and URLs it stores, and both methods share the connection, response and document
 * fields inherited from BaseSLDService.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

/**
 * Register xApp and B1A
 *
 */
@Service(name = "bind")
public class BindService extends BaseSLDService {
    /**
     * ID text of the service unit matched by dburl, taken from the first d:ID element and placed
     * unquoted in the MERGE body, so it must be numeric text for that JSON to be valid.
     */
    private String sunitID = null;

    /**
     * URL of the ServiceUnits collection, built by parseParams; bindService appends a filter to it
     * for the lookup and "(ID)" for the MERGE.
     */
    private String sunitURL = null;

    /**
     * Once parseParams has run, holds the literal "xapp" or "b1a"; it is assigned only from these
     * literals, which is what lets the == checks against them in this class match.
     */
    private String serviceType = null;

    /**
     * Filtered collection URL used to find the service by the -url value, e.g.
     * .../XAppServices?$filter=Link%20eq%20%27host:8080%27.
     */
    private String serviceUrl = null;

    /**
     * Common database address with any "http...//" prefix removed; parseParams rejects a missing
     * -dburl, so after a successful parse the bind step in bindService runs.
     */
    String dburl = null;

    private Login loginService = null;

    public BindService() {
        initVar();
        loginService = new Login();
    }

    /**
     * Returns true only when the ID parsed from the lookup response is above zero. A missing
     * document or a text with no bracketed ID throws, and null text content returns false before
     * anything is bound.
     */
    public boolean bindService() throws Exception {
        int id = 0;
        try {
            // login SLD
            httpsConn = loginService.getHttpsConnection();

            // get xApp or B1A ID
            httpsConn.openConnection("GET", serviceUrl);
            // The lookup GET sends data as its body, which parseParams set to an empty string.
            httpsConn.send(data.getBytes());
            input = httpsConn.getResponse();
            getDocument();

            if (document == null) {
                throw new Exception("The specified xApp service not found");
            }

            // example: <link data:type="text" rel="self"
            // title="XAppService"
            // href="XAppServices(252)" />
            result = document.getFirstChild().getTextContent();

            if (result == null)
                return false;

            // get the number in the brackets if found
            String strId = null;

            // Uses the first "(" and the first ")" in the text; e.g. "XAppServices(252)" gives
            // positions 12 and 16 and strId "252". A non-numeric strId makes parseInt throw
            // NumberFormatException.
            int leftBracket = result.indexOf("(");
            int rightBracket = result.indexOf(")");
            if (leftBracket != -1 && rightBracket != -1 && leftBracket < rightBracket) {
                strId = result.substring(leftBracket + 1, rightBracket);
                id = Integer.parseInt(strId);
            } else {
                throw new Exception("The specified xApp service not found");
            }

            if (dburl != null) {
                // get SUNIT by dburl
                httpsConn = loginService.getHttpsConnection();
                // %20 and %27 are the URL-encoded space and single quote, so the OData filter
                // reads Name eq 'dburl' on the unit's common database instance.
                httpsConn.openConnection("GET", sunitURL + "?$filter=CommonDatabase/DatabaseInstance/Name%20eq%20%27" + dburl + "%27");
                input = httpsConn.getResponse();
                getDocument();

                if (document == null) {
                    throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
                }

                // Only the first d:ID in the feed is used, so if several units share the database
                // name, the first one listed is bound.
                NodeList nodes = document.getElementsByTagName("d:ID");
                if (nodes == null || nodes.getLength() == 0) {
                    throw new Exception("CommonDB doesn't exist");
                }

                sunitID = nodes.item(0).getTextContent();

                // bind them. Note: if the value specified for bindType is b1a,
                // need to update AnalyticsServices
                String data = null;

                // With sunitID 7 and strId 252, the xapp body is {"ID":7,
                // "XAppService":{"__metadata":{"uri":"<sldAddr>/sld/sld0100.svc/XAppServices(252)"}}};
                // the b1a body points at AnalyticsServices instead.
                if (serviceType == "b1a") {
                    data = "{\"ID\":" + sunitID + ", \"AnalyticsService\":{\"__metadata\":{\"uri\":\"" + sldAddr + "/sld/sld0100.svc/AnalyticsServices(" + strId + ")\"}}}";
                } else {
                    data = "{\"ID\":" + sunitID
                            + ", \"XAppService\":{\"__metadata\":{\"uri\":\""
                            + sldAddr
                            + "/sld/sld0100.svc/XAppServices" + "("
                            + strId + ")\"}}}";
                }

                // An OData MERGE on ServiceUnits(sunitID) updates only the properties sent, here
                // the link to the service, with the SBO-SLD-APP-ID header set to the inherited
                // APPID.
                httpsConn.openConnection("MERGE", sunitURL + "(" + sunitID + ")");
                httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
                httpsConn.send(data.getBytes());
                input = httpsConn.getResponse();
            }

        } catch (Exception e) {
            throw e;
        }

        return id > 0;
    }

    private boolean validUrl(String urlAddress) {
        String link = urlAddress;

        // truncate server and port
        int protocolIndex = urlAddress.indexOf("http");
        if (protocolIndex != -1) {
            int slashIndex = urlAddress.indexOf("//");
            link = urlAddress.substring(slashIndex + 2);
        }

        int colonIndex = link.indexOf(":");
        int slashIndex = link.indexOf("/");
        String name = null;
        String port = null;

        if (colonIndex != -1) {
            name = link.substring(0, colonIndex);
            if (slashIndex != -1) {
                port = link.substring(colonIndex + 1, slashIndex);
            } else {
                port = link.substring(colonIndex + 1);
            }

            if (name != null && name != "" && port != null && port != "" && Integer.parseInt(port) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads flag/value pairs, where each value-taking flag consumes the next element. It requires
     * -bindtype, -url and -dburl, then derives sunitURL and serviceUrl from sldAddr.
     */
    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            loginService.parseParams(params);
            String Link = null;
            data = "";

            for (int i = 0; i < params.length; i++) {
                // service address
                if (params[i].equalsIgnoreCase("-addr")) {
                    i++;
                    sldAddr = params[i];
                }
                // bind type xapp or b1a
                else if (params[i].equalsIgnoreCase("-bindtype")) {
                    i++;
                    String type = params[i];

                    if (type.equalsIgnoreCase("xapp")) {
                        serviceType = "xapp";
                    } else if (type.equalsIgnoreCase("b1a")) {
                        serviceType = "b1a";
                    } else {
                        throw new Exception("Invalid service type");
                    }

                }
                // xapp or b1a access url
                else if (params[i].equalsIgnoreCase("-url")) {
                    i++;
                    Link = params[i];

                    if (!validUrl(Link)) {
                        throw new Exception("Invalid url format, it should contain \"hostname:port\"");
                    }
                }
                // service site username
                else if (params[i].equalsIgnoreCase("-siteusername")) {
                    // The site user name and password values are only stepped over so they don't
                    // reach the invalid-parameter branch; loginService.parseParams receives the
                    // same array first.
                    i++;
                }
                // service site user password
                else if (params[i].equalsIgnoreCase("-siteuserpwd")) {
                    i++;
                }
                // common database url
                else if (params[i].equalsIgnoreCase("-dburl")) {
                    i++;
                    dburl = params[i];

                    int protocolIndex = dburl.indexOf("http");
                    if (protocolIndex != -1) {
                        int slashIndex = dburl.indexOf("//");
                        dburl = dburl.substring(slashIndex + 2);
                    }
                }
                // invalid input
                else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            if (serviceType == null || Link == null || dburl == null) {
                throw new Exception("Please make sure that all required parameters are completed");
            }

            if (sldAddr.indexOf("http") == -1) {
                sldAddr = "https://" + sldAddr;
            }

            sunitURL = sldAddr + "/sld/sld0100.svc/ServiceUnits";

            // B1A services are matched on AccessURL and xApp services on Link, both against the
            // -url value.
            if (serviceType == "b1a") {
                serviceUrl = sldAddr + "/sld/sld0100.svc/AnalyticsServices?$filter=AccessURL%20eq%20%27" + Link + "%27";
            } else if (serviceType == "xapp") {
                serviceUrl = sldAddr + "/sld/sld0100.svc/XAppServices?$filter=Link%20eq%20%27" + Link + "%27";
            }

        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        // set user information to header for each request except login request
        loginService.processService();

        return bindService();
    }
}
