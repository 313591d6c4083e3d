/*
 * Logs on and reads the algorithm value from the SLD's GetDynamicKey function, storing it under
 * ReturnContent. parseParams passes the arguments to the Login helper and records -addr.
 * processService fetches the response through getResponse and parses it with a fresh DOM parser
 * rather than the shared document field.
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

@Service(name = "dynamickey")
class GetDynamicKey extends BaseSLDService {

    private Login loginService = new Login();
    
    private String address;

    @Override
    public void parseParams(String[] params) throws Exception {
        
        loginService.parseParams(params);
        
        for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith("-")) {
                // Option names match case-insensitively; each value is read at i+1 and skipped on
                // the next pass unless it begins with '-'.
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
        loginService.processService();
        
        InputStream response = getResponse(loginService.getHttpsConnection());
        if (response == null) {
            return false;
        }
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = parser.parse(response);
        // Only the first child of the first d:Algorithm element is read.
        Node algorithm = document.getElementsByTagName("d:Algorithm").item(0).getFirstChild();
        returnMap.put("ReturnContent", algorithm.getTextContent());
        return true;
    }
    
    private InputStream getResponse(HttpsConnection connection) {
        // An address without a scheme is tried over http and then https; the first non-null stream
        // wins, and null makes processService return false.
        List<String> urls = address.startsWith("http") ? Arrays.asList(address) : Arrays.asList(
                "http://"  + address, "https://"  + address);
        for (String url : urls) {
            connection.openConnection("GET", url + "/sld/sld.svc/GetDynamicKey");
            InputStream stream = connection.getResponse();
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }   
    

}
