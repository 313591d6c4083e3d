/*
 * Lists the names of registered SLD entities of one type and returns them as text under
 * ReturnValue. The type is either an SPInfo.SPType value or one of the EntityType collections.
 * parseParams passes the arguments to the Login helper and picks the address and the collection
 * name. processService logs on, GETs /sld/sld0100.svc/<type> through getResponse and formats each
 * d:Name.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.installer.service.sp.SPBaseService;
import com.sap.b1.sld.client.model.SPInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Service(name = "getComponentList")
public final class GetComponentList extends SPBaseService {

    /**
     * Collection names accepted by -entityType; valueOf is case-sensitive and throws
     * IllegalArgumentException for any other value.
     */
    private enum EntityType {
        LicenseServers, Mailers, AnalyticsServices, PresentationServers, XAppServices,
        RSPServices, B1WebServers, B1ServiceLayers, BackupServices, MobileServices,
        CommonDatabases, DatabaseInstances
    }

    private Login loginService = new Login();

    private String address;

    /**
     * Collection segment of the request URL; when both -spType and -entityType are given, the
     * later one wins.
     */
    private String type;

    @Override
    public void parseParams(String[] params) throws Exception {
        loginService.parseParams(params);

        for (int i = 0; i < params.length; i++) {
            switch (params[i]) {
                case "-addr":
                    // The value is read at i+1 without advancing i, so it is visited next and
                    // passes the default branch unless it starts with '-'.
                    address = params[i + 1];
                    break;
                case "-siteusername":
                case "-siteuserpwd":
                    break;
                case "-spType":
                    type = SPInfo.SPType.valueOf(params[i + 1]).toString();
                    break;
                case "-entityType":
                    type = EntityType.valueOf(params[i + 1]).toString();
                    break;
                default:
                    if (params[i].startsWith("-")) {
                        throw new Exception("Invalid parameter " + params[i]);
                    }
                    break;
            }
        }

        if (type == null || type.isEmpty()) {
            throw new Exception("Please make sure that all required parameters are completed");
        }
    }

    @Override
    public boolean processService() throws Exception {
        loginService.processService();
        InputStream response = getResponse(loginService.getHttpsConnection());
        if (response == null) {
            return false;
        }
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = parser.parse(response);
        NodeList nodes = document.getElementsByTagName("d:Name");
        if (nodes == null || nodes.getLength() == 0) {
            // An empty list is reported as the string 0&nolist, not as a failure.
            returnMap.put("ReturnValue", "0&nolist");
            return true;
        }
        StringBuilder result = new StringBuilder();
        // Format is the count, then &componentlist:, then one name per line; entries host1:30000
        // and host2 give 2&componentlist: followed by host1 and host2 on their own lines.
        result.append(nodes.getLength()).append("&componentlist:").append("\n");
        for (int i = 0; i < nodes.getLength(); i++) {
            String server = nodes.item(i).getTextContent();
            // Anything after the first colon, such as a port, is dropped.
            if (server.split(":").length > 1) {
                server = server.split(":")[0];
            }
            result.append(server).append("\n");
        }
        returnMap.put("ReturnValue", result.toString());
        return true;
    }

    private InputStream getResponse(HttpsConnection connection) {
        // An address without a scheme is tried over http and then https; the first non-null stream
        // is returned, and null means neither answered.
        List<String> urls = address.startsWith("http") ? Arrays.asList(address) : Arrays
                .asList("http://"  + address, "https://"  + address);
        for (String url : urls) {
            connection.openConnection("GET", url + "/sld/sld0100.svc/" + type);
            InputStream stream = connection.getResponse();
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }
}
