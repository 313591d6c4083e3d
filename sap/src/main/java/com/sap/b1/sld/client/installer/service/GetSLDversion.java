/*
 * Prints the SLD version from SystemInformation(2) without logging on, using a local
 * HttpsConnection and DOM parser. parseParams only records -addr and accepts the site user
 * options. processService fetches the entry, checks that its Name is Version and prints the Value.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Service(name = "version")
class GetSLDversion extends BaseSLDService {

    private String address;

    @Override
    public void parseParams(String[] params) throws Exception {

        for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith("-")) {
                switch (params[i].toLowerCase()) {
                    case "-addr":
                        address = params[i + 1];
                        break;
                    case "-siteusername":
                    case "-siteuserpwd":
                        break;
                    default:
                        throw new Exception("Invalid parameter " + params[i]);
                }
            }
        }
    }

    @Override
    public boolean processService() throws Exception {

        HttpsConnection connection = new HttpsConnection();
        InputStream input = getResponse(connection);
        // When neither URL answers, ReturnValue is "false" and an error message is stored for the
        // caller.
        if (input == null) {
            returnMap.put("ReturnValue", "false");
            returnMap.put("ErrorMessage",
                    "Connection failed, please confirm that the SLD address is correct and SLD is started");
            return false;
        }

        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = parser.parse(input);

        // The connection is closed once parsing ends, because the values are read from the
        // in-memory DOM.
        connection.disconnect();

        Node name = document.getElementsByTagName("d:Name").item(0).getFirstChild();
        Node value = document.getElementsByTagName("d:Value").item(0).getFirstChild();
        // The first entry must be named Version; otherwise false is returned with no error
        // message.
        if (!"Version".equals(name.getTextContent())) {
            returnMap.put("ReturnValue", "false");
            return false;
        }

        String version = value.getTextContent();
        returnMap.put("ReturnValue", "");
        // On success the version goes to standard output and ReturnValue is an empty string.
        System.out.println(version);
        return true;
    }

    private InputStream getResponse(HttpsConnection connection) {
        List<String> urls = address.startsWith("http") ? Arrays.asList(address) : Arrays.asList(
                "http://"  + address, "https://"  + address);
        for (String url : urls) {
            connection.openConnection("GET",
                    url + "/sld/sld.svc/SystemInformation(2)");
            InputStream stream = connection.getResponse();
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

}
