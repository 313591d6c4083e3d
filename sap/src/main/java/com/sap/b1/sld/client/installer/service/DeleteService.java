/*
 * Base for deleting a registered service identified by host name and port. parseParams reads -addr
 * and -url and leaves sldAddr as the sld.svc root ending in a slash. A subclass then appends its
 * collection name before processService logs in and calls deleteService, which lists the
 * collection, picks the first entry whose d:Name and d:Port match, and deletes it by its d:ID.
 * parseParams and deleteService are final, so subclasses vary only the address and the login.
 */
package com.sap.b1.sld.client.installer.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DeleteService extends BaseSLDService {

    private static final Pattern REGEX_URL = Pattern.compile("(http://|https://|)(?<name>.+):(?<port>\\d+)(|/.*)");
    protected Login loginService;
    protected String hostName;
    protected String hostPort;

    DeleteService() {
        initVar();
        loginService = new Login();
    }

    @Override
    public final void parseParams(String[] params) throws Exception {
        loginService.parseParams(params);
        data = "{}";

        for (int i = 0; i < params.length; i++) {
            // service address
            if (params[i].equalsIgnoreCase("-addr")) {
                i++;
                sldAddr = params[i];
            }
            // host name and port
            else if (params[i].equalsIgnoreCase("-url")) {

                Matcher matcher = REGEX_URL.matcher(params[++i]);
                if (!matcher.matches()) {
                    throw new Exception("Invalid url format, it should contain \"hostname:port\"");
                }

                hostName = matcher.group("name");
                hostPort = matcher.group("port");
            }
            // service site username
            else if (params[i].equalsIgnoreCase("-siteusername")) {
                ++i;
            }
            // service site user password
            else if (params[i].equalsIgnoreCase("-siteuserpwd")) {
                ++i;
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

        sldAddr += "/sld/sld.svc/";
    }

    /**
     * Throws when no entry matches or the matching entry has no d:ID. Only the first matching
     * entry is deleted.
     */
    public final boolean deleteService() throws Exception {
        // get the service information by hostName and hostPort
        httpsConn = loginService.getHttpsConnection();
        httpsConn.openConnection("GET", sldAddr);
        input = httpsConn.getResponse();
        getDocument();
        if (document == null) {
            throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
        }

        NodeList properties = document.getElementsByTagName("m:properties");
        if (properties == null) {
            throw new Exception("The specified service did not register to the SLD");
        }

        String serviceIdToRemove = "";
        for (int i = 0; i < properties.getLength(); i++) {
            Map<String, String> propertyMap = readProperties(properties.item(i));
            String name = propertyMap.getOrDefault("d:Name", "");
            String port = propertyMap.getOrDefault("d:Port", "");

            // Name and port are compared as text, ignoring case, so port "08080" does not match
            // "8080". Missing elements read as "" and never match, because the regex makes both
            // values non-empty.
            if (hostName.equalsIgnoreCase(name) && hostPort.equalsIgnoreCase(port)) {
                serviceIdToRemove = propertyMap.getOrDefault("d:ID", "");
                break;
            }
        }

        if (serviceIdToRemove.isEmpty()) {
            throw new Exception("The specified service did not register to the SLD");
        }

        // Delete the service information from SLD
        sldAddr += "(" + serviceIdToRemove + ")";
        // sldAddr is changed in place to the entry URL before the DELETE is sent.
        httpsConn.openConnection("DELETE", sldAddr);
        input = httpsConn.getResponse();

        return true;
    }

    /**
     * Maps each child node's name to its text content; if a name repeats, the later child's text
     * replaces the earlier one.
     */
    private static Map<String, String> readProperties(Node parent) {
        Map<String, String> result = new HashMap<>();

        Node node = parent.getFirstChild();

        while (node != null) {
            result.put(node.getNodeName(), node.getTextContent());
            node = node.getNextSibling();
        }

        return result;
    }

    @Override
    public boolean processService() throws Exception {
        // set user information to header for each request except login request
        loginService.processService();
        return deleteService();
    }
}
