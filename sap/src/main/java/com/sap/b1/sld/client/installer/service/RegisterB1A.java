/*
 * Registers an analytics service in the SLD. parseParams turns command-line flags into a JSON body
 * and two target URLs. processService logs in through its own Login and then calls registerB1A.
 * registerB1A POSTs the body to AnalyticsServices and reads the new ID from the reply. When -dburl
 * was given, it finds the service unit whose common database instance has that name and MERGEs a
 * link to the new analytics service into it. The outcome goes into returnMap under ReturnContent,
 * and this also happens when an exception is raised.
 */
package com.sap.b1.sld.client.installer.service;

import org.w3c.dom.NodeList;

class RegisterB1A extends BaseSLDService {

    private String sunitID = null;
    private String sunitURL = null;

    /**
     * Reported under ReturnContent; keeps the NULL placeholder unless a positive ID is parsed.
     */
    private String returnStr = null;
    /**
     * Database instance name from -dburl; while it is null no service unit is updated.
     */
    String dburl = null;
    private Login loginService = null;

    public RegisterB1A() {

        super.initVar();

        loginService = new Login();
        returnStr = "[REGISTER_ID:NULL]";
    }

    public boolean registerB1A() throws Exception {

        int id;

        try {

            // Uses the connection held by loginService, which processService has logged in before
            // this call.
            httpsConn = loginService.getHttpsConnection();
            httpsConn.openConnection("POST", sldAddr);
            httpsConn.send(data.getBytes());
            input = httpsConn.getResponse();
            getDocument();
            if (document == null) {
                throw new Exception(
                        "Please check if the specified service had been registered, if not, some unexpected errors occured!");
            }

            result = document.getFirstChild().getTextContent();

            if (result == null) {

                return false;
            }

            String strId = null;
            id = 0;
            // The ID is the text between the first "(" and the first ")". A reply containing
            // AnalyticsServices(12) gives strId "12" and id 12; a non-numeric value makes parseInt
            // throw.
            int leftBracket = result.indexOf("(");
            int rightBracket = result.indexOf(")");

            if (leftBracket == -1 || rightBracket == -1 || leftBracket >= rightBracket) {

                return false;
            }
            strId = result.substring(leftBracket + 1, rightBracket);
            id = Integer.parseInt(strId);

            if (dburl != null) {

                httpsConn = loginService.getHttpsConnection();
                // dburl is placed between %27 quotes without further encoding.
                httpsConn.openConnection("GET", sunitURL + "?$filter=CommonDatabase/DatabaseInstance/Name%20eq%20%27"
                        + dburl + "%27");
                input = httpsConn.getResponse();

                getDocument();

                if (document == null) {
                    throw new Exception(
                            "Connection failed, please confirm that the SLD address is correct and SLD is started");
                }

                NodeList nodes = document.getElementsByTagName("d:ID");
                if (nodes == null || nodes.getLength() == 0) {
                    throw new Exception("CommonDB doesn't exist");
                }

                // Only the first matching d:ID is used when several units share the database name.
                sunitID = nodes.item(0).getTextContent();

                // The same connection object is reopened for the MERGE, and the app ID header is
                // set only on this request.
                httpsConn.openConnection("MERGE", sunitURL + "(" + sunitID + ")");
                httpsConn.setConnRequestProperty("SBO-SLD-APP-ID",APPID);
                String mergeData = "{\"ID\":" + sunitID + ", \"AnalyticsService\":{\"__metadata\":{\"uri\":\"" + sldAddr
                        + "(" + strId + ")\"}}}";
                httpsConn.send(mergeData.getBytes());
                input = httpsConn.getResponse();
            }
            // An id of zero keeps the placeholder and makes the method return false.
            if (id > 0) {
                returnStr = "[REGISTER_ID:${" + id + "}]";
            }
            returnMap.put("ReturnContent", returnStr);
        } catch (Exception e) {
            // The placeholder result is still recorded before the exception propagates.
            returnMap.put("ReturnContent", returnStr);
            throw e;
        }

        return (id > 0);
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            // The same array goes to loginService, which keeps its own copy of the address and
            // credentials.
            loginService.parseParams(params);
            // Each field is appended with a trailing comma, which is trimmed at the end.
            data = "{";

            for (int i = 0; i < params.length; i++) {

                if (params[i].equalsIgnoreCase("-addr")) {

                    // Flags with a value consume the next element through ++i. A flag given last
                    // raises ArrayIndexOutOfBoundsException.
                    sldAddr = params[++i];
                } else if (params[i].equalsIgnoreCase("-url")) {

                    String server = params[++i];
                    String link = server;
                    int protocolIndex = server.indexOf("http");
                    if (protocolIndex != -1) {

                        int slashIndex = server.indexOf("//");
                        link = server.substring(slashIndex + 2);
                    }

                    int colonIndex = link.indexOf(":");
                    int slashIndex = link.indexOf("/");

                    String name = null;
                    String port = null;
                    if (colonIndex == -1) {

                        throw new Exception("Invalid url format, it should contain \"hostname:port\"");
                    }

                    name = link.substring(0, colonIndex);
                    if (slashIndex != -1) {

                        port = link.substring(colonIndex + 1, slashIndex);
                    } else {

                        port = link.substring(colonIndex + 1);
                    }

                    data += "\"Name\":" + "\"" + name + "\",";
                    // A non-numeric port makes parseInt throw NumberFormatException instead of
                    // this message.
                    if (name == null || name.isEmpty() || port == null || port.isEmpty()
                            || Integer.parseInt(port) <= 0) {

                        throw new Exception("Invalid url format, it should contain \"hostname:port\"");
                    }

                    data += "\"URL\":\"" + name + ":" + port + "\",";
                    data += "\"Machine\":{\"Hostname\":\"" + name + "\"},";
                    if (server.equals(link)) {

                        link = "https://" + link;
                    } else {
                        link = server;
                    }
                    data += "\"AccessURL\":\"" + link + "\",";
                } else if (params[i].equalsIgnoreCase("-desc")) {

                    data += "\"Description\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-stat")) {

                    data += "\"Status\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-dburl")) {

                    dburl = params[++i];
                } else if (params[i].equalsIgnoreCase("-lcstat")) {

                    data += "\"LifeCycleStatus\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-ver")) {

                    data += "\"Version\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-siteusername") ||
                        params[i].equalsIgnoreCase("-siteuserpwd")) {

                    // Skips the value of these flags.
                    i++;// ignore
                } else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            // Name, URL and Machine are written only by -url, so this in effect makes -url
            // mandatory.
            if (data.indexOf("Name") == -1 || data.indexOf("URL") == -1
                    || data.indexOf("Machine") == -1) {
                throw new Exception("Please make sure that all required parameters are completed");
            }
            if (sldAddr.indexOf("http") == -1) {
                sldAddr = "https://" + sldAddr;
            }

            // sunitURL must be derived before sldAddr is extended below.
            sunitURL = sldAddr + "/sld/sld0100.svc/ServiceUnits";
            sldAddr += "/sld/sld0100.svc/AnalyticsServices";

            // Replaces the last trailing comma with the closing brace.
            data = data.substring(0, data.length() - 1) + "}";
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        try {
            // Login must succeed first so that registerB1A can reuse its connection.
            loginService.processService();
            return registerB1A();
        } catch (Exception e) {
            throw e;
        }
    }
}
