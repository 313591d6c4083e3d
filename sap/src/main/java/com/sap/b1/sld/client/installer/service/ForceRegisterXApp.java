/*
 * Registers an xApp service with the SLD, or updates the URL of one that already exists under the
 * same host name. In both cases it then binds the service to the service unit whose common
 * database matches -dburl. parseParams must run first: it feeds the Login helper, builds the JSON
 * body in the shared data field and derives both sunitURL and the XAppServices endpoint from
 * -addr. processService then logs on and calls forceRegisterXApp, which moves through
 * isXappRegistered, an optional POST and bindxApp. Every request reuses the inherited httpsConn,
 * input, document and result fields, so each step overwrites the previous response.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "fxapp")
class ForceRegisterXApp extends BaseSLDService {

    /**
     * Login helper that owns the logon and hands out the HTTPS connection; its parseParams and
     * processService must run before any request here.
     */
    private Login loginService = null;

    private String sunitID = null;

    private String sunitURL = null;

    /**
     * Host part of -url; it is both the registration Name and the lookup key in isXappRegistered.
     */
    private String xAppHostName = null;

    /**
     * ID of an existing registration, set only by isXappRegistered and then used by updatexApp and
     * bindxApp.
     */
    private String xAppID = null;

    private String xAppUrl = null;

    /**
     * Database instance name from -dburl; parseParams rejects an empty one, and bindxApp filters
     * service units by it.
     */
    String dburl = null;

    /**
     * default constructor
     */
    public ForceRegisterXApp() {

        initVar();
        loginService = new Login();
    }

    /**
     * whether the xApp service already exists; updates its URL if it differs
     * 
     * @return
     * @throws Exception
     */

    private boolean isXappRegistered() throws Exception {

        int id = 0;
        String strId = null;

        // Filters XAppServices by Name equal to the host name from -url, using a URL-encoded
        // $filter expression with the name in quotes.
        String xappQueryUrl = sldAddr + "?$filter=Name%20eq%20%27" + xAppHostName + "%27";
        httpsConn.openConnection("GET", xappQueryUrl);
        input = httpsConn.getResponse();
        getDocument();
        // A response that yields no document counts as not registered, so forceRegisterXApp goes
        // on to POST.
        if (document == null) {
            return false;
        }
        // The text is expected to hold an entity link such as XAppServices(12); the characters
        // between the first '(' and the first ')' become the ID.
        result = document.getFirstChild().getTextContent();

        int leftBracket = result.indexOf("(");
        int rightBracket = result.indexOf(")");
        if (leftBracket != -1 && rightBracket != -1 && leftBracket < rightBracket) {
            strId = result.substring(leftBracket + 1, rightBracket);
            // parseInt throws NumberFormatException on a non-numeric key, which propagates to the
            // caller; an ID of 0 or below counts as not registered.
            id = Integer.parseInt(strId);
            if (id > 0) {

                boolean typeIsLink = false;
                this.xAppID = strId;
                // The URL is read from d:AccessURL, or from d:Link when no AccessURL node exists;
                // typeIsLink records which one, so the update names the same property.
                NodeList nodes = document.getElementsByTagName("d:AccessURL");
                if (nodes == null || nodes.getLength() == 0) {
                    nodes = document.getElementsByTagName("d:Link");
                    typeIsLink = true;
                }
                String originalUrl = nodes.item(0).getTextContent();
                if (!originalUrl.equalsIgnoreCase(this.xAppUrl)) {
                    if (typeIsLink) {
                        data = data.replaceAll("AccessURL", "Link");
                        updatexApp("Link");
                    } else {
                        updatexApp("AccessURL");
                    }
                }
                // Returns true whether or not an update was sent, so forceRegisterXApp skips the
                // POST and goes straight to binding.
                return true;
            }
        }
        return false;

    }

    /**
     * 
     * @param urlPropertyName
     *            AccessURL or Link
     * @throws Exception
     */
    private void updatexApp(String urlPropertyName) throws Exception {

        // The body carries only the ID and one URL property; for ID 12 and Link it reads {"ID":12,
        // "Link":"<url>"}.
        String updateData = "{\"ID\":" + xAppID + ", \"" + urlPropertyName + "\":\"" + xAppUrl + "\"}";
        httpsConn = loginService.getHttpsConnection();
        httpsConn.openConnection("GET", sldAddr);
        input = httpsConn.getResponse();
        getDocument();
        if (document == null) {
            throw new Exception(CommonString.connectionFailed);
        }

        // Every d:ID in the full XAppServices list is scanned, and the MERGE is sent only if
        // xAppID appears among them.
        NodeList IDList = document.getElementsByTagName("d:ID");
        if (IDList == null || IDList.getLength() == 0) {
            throw new Exception("There is no XApp service registered");
        } else {

            boolean idExist = false;
            for (int i = 0; i < IDList.getLength(); i++) {
                String ID = IDList.item(i).getTextContent();
                if (ID.equalsIgnoreCase(this.xAppID)) {
                    idExist = true;
                }
            }

            if (!idExist) {
                throw new Exception("The specified service did not register to the SLD");
            } else {
                // MERGE on the entity URL, for example XAppServices(12), changes only the
                // properties named in the body.
                httpsConn.openConnection("MERGE", sldAddr + "(" + this.xAppID + ")");
                httpsConn.send(updateData.getBytes());
                input = httpsConn.getResponse();
                return;
            }
        }

    }

    /**
     * sunit bind xApp service
     * 
     * @param strId
     * @throws Exception
     */
    private void bindxApp(String strId) throws Exception {
        // Finds the service units whose CommonDatabase/DatabaseInstance/Name equals dburl.
        httpsConn = loginService.getHttpsConnection();
        httpsConn
                                .openConnection(
                                                    "GET",
                                                    sunitURL
                                                                                + "?$filter=CommonDatabase/DatabaseInstance/Name%20eq%20%27"
                                                                                + dburl + "%27");
        input = httpsConn.getResponse();
        getDocument();

        if (document == null) {
            throw new Exception(CommonString.connectionFailed);
        }

        NodeList nodes = document.getElementsByTagName("d:ID");
        if (nodes != null && nodes.getLength() != 0) {
            // When several units share the database, only the first is bound.
            sunitID = nodes.item(0).getTextContent();
            httpsConn.openConnection("MERGE", sunitURL + "(" + sunitID + ")");
            // The app ID header is set on this MERGE on every call, unlike the POST in
            // forceRegisterXApp, which sets it only for OD logons.
            httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
            // Links the unit to the xApp by its entity URI, e.g. {"ID":5,
            // "XAppService":{"__metadata":{"uri":"<sldAddr>(12)"}}}; this local data hides the
            // shared field.
            String data = "{\"ID\":" + sunitID + ", \"XAppService\":{\"__metadata\":{" + "\"uri\":\""
                                                        + sldAddr + "(" + strId + ")\"}}}";

            httpsConn.send(data.getBytes());
            input = httpsConn.getResponse();
        } else {
            throw new Exception("CommonDB doesn't exist");
        }

    }

    /**
     * register xApp to SLD
     * 
     * @return
     * @throws Exception
     */
    public boolean forceRegisterXApp() throws Exception {

        int id = 0;
        try {
            httpsConn = loginService.getHttpsConnection();
            // An existing registration has already been updated inside isXappRegistered, so only
            // binding remains.
            if (isXappRegistered()) {
                bindxApp(this.xAppID);
                return true;
            }
            httpsConn.openConnection("POST", sldAddr);
            if (loginService.getIsOD()) {
                httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
            }
            httpsConn.send(data.getBytes());
            input = httpsConn.getResponse();

            getDocument();
            // If the POST yields no document, it is retried once with every AccessURL in the body
            // renamed to Link; a second failure is reported as the service already existing.
            if (document == null) {
                // retry with "Link" instead of "AccessURL"
                data = data.replaceAll("AccessURL", "Link");
                httpsConn.openConnection("POST", sldAddr);
                if (loginService.getIsOD()) {
                    httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
                }
                httpsConn.send(data.getBytes());
                input = httpsConn.getResponse();
                getDocument();
                if (document == null) {
                    throw new Exception(CommonString.serviceAlreadyExist);
                }
            }
            // The new entity link is parsed as in isXappRegistered, so XAppServices(12) gives ID
            // 12.
            result = document.getFirstChild().getTextContent();
            if (result == null) {
                return false;
            } else {
                String strId = null;
                int leftBracket = result.indexOf("(");
                int rightBracket = result.indexOf(")");

                if (leftBracket != -1 && rightBracket != -1 && leftBracket < rightBracket) {
                    strId = result.substring(leftBracket + 1, rightBracket);
                    id = Integer.parseInt(strId);
                    if (dburl != null && id > 0) {
                        bindxApp(strId);
                    }
                } else {
                    // A reply with no '(' before a ')' carries no ID and counts as a failed
                    // registration.
                    throw new Exception("register xApp failed");
                }
            }
        } catch (Exception e) {
            throw e;
        }
        // Returns true only when the POST yielded a positive ID.
        return id > 0;
    }

    /**
     * CLP parsing, generate data for forceRegisterXApp
     */
    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            String server = null;
            String name = null;
            String port = null;

            // The whole array also goes to the Login helper; the loop below skips -siteusername
            // and -siteuserpwd with their values and rejects any other option it does not know.
            loginService.parseParams(params);
            // Each JSON field is appended with a trailing comma; the last comma becomes '}' once
            // parsing ends.
            data = "{";
            String protocol = "https://";

            for (int i = 0; i < params.length; i++) {
                if (params[i].equalsIgnoreCase("-addr")) {
                    sldAddr = params[++i];
                    int protocolIndex = sldAddr.indexOf("http");
                    if (protocolIndex != -1) {
                        int slashIndex = sldAddr.indexOf("//");
                        protocol = sldAddr.substring(0, slashIndex + 2);
                    }
                } else if (params[i].equalsIgnoreCase("-url")) {
                    server = params[++i];
                    String link = server;
                    int protocolIndex = server.indexOf("http");
                    if (protocolIndex == -1) {
                        throw new Exception(CommonString.invalidURLFormat);
                    }
                    int slashIndex = server.indexOf("//");
                    link = server.substring(slashIndex + 2);
                    int colonIndex = link.indexOf(":");
                    int slashIndex1 = link.indexOf("/");

                    if (colonIndex != -1) {
                        name = link.substring(0, colonIndex);
                        if (slashIndex1 != -1) {
                            port = link.substring(colonIndex + 1, slashIndex1);
                        } else {
                            port = link.substring(colonIndex + 1);
                        }
                    } else {
                        // A URL with no explicit port is rejected.
                        throw new Exception(CommonString.invalidURLFormat);
                    }

                    if (name == null || name.isEmpty() || port == null || port.isEmpty()) {
                        throw new Exception(CommonString.invalidURLFormat);
                    } else if (Integer.parseInt(port) <= 0) {
                        throw new Exception(CommonString.invalidURLFormat);
                    }

                    // The host name fills both Name and Machine/Hostname in the body.
                    data += "\"Name\":" + "\"" + name + "\",";
                    data += "\"Port\":" + "\"" + port + "\",";
                    data += "\"Machine\":{\"Hostname\":\"" + name + "\"},";
                    data += "\"AccessURL\":\"" + server + "\",";
                    xAppUrl = server;
                    xAppHostName = name;

                } else if (params[i].equalsIgnoreCase("-desc")) {
                    data += "\"Description\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-dburl")) {
                    dburl = params[++i];
                } else if (params[i].equalsIgnoreCase("-stat")) {
                    data += "\"Status\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-lcstat")) {
                    data += "\"LifeCycleStatus\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-siteusername")
                                                            || params[i].equalsIgnoreCase("-siteuserpwd")) {
                    i++;
                    continue;
                } else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            // Name, Port and Machine reach data only through a valid -url, so this check makes
            // -url and -dburl required.
            if (data.indexOf("Name") == -1 || data.indexOf("Port") == -1
                                                        || data.indexOf("Machine") == -1 || dburl == null
                                                        || dburl.isEmpty()) {
                throw new Exception(CommonString.requiredParamsNotComplete);
            } else {
                if (sldAddr.indexOf("http") == -1) {
                    sldAddr = protocol + sldAddr;
                }
                // sunitURL must be built before sldAddr is extended, because both start from the
                // bare address.
                sunitURL = sldAddr + "/sld/sld0100.svc/ServiceUnits";
                sldAddr = sldAddr + "/sld/sld0100.svc/XAppServices";
                data = data.substring(0, data.length() - 1) + "}";
            }

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * logon and call xAppRegister
     */
    @Override
    public boolean processService() throws Exception {
        try {
            // Logon must come first, because forceRegisterXApp takes its connection from the Login
            // helper.
            loginService.processService();
            return forceRegisterXApp();
        } catch (Exception e) {
            throw e;
        }
    }

}
