/*
 * Logs on and POSTs an empty body to the SLD's GetSLDCertificate function, then stores the text of
 * the GetSLDCertificate element under ReturnContent. parseParams passes the arguments to the Login
 * helper and appends the function path to sldAddr. loginService is protected so that the OD
 * subclass can put in its own Login type.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.Node;

@Service(name = "sldcertificate")
class GetSLDCertificate extends BaseSLDService {

    /**
     * default constructor
     */
    public GetSLDCertificate() {
      initVar();
      loginService = new Login();
    }
    
    /**
     * Created in the constructor; a subclass may replace it before processService runs.
     */
    protected Login loginService = null;
    
    public boolean getSLDCertificate() throws Exception {
        try {  
                httpsConn = loginService.getHttpsConnection();

                httpsConn.openConnection("POST", sldAddr);
                // The app ID header comes from RegisterXApp.APPID on every call.
                httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", RegisterXApp.APPID);
                // After parseParams data is an empty string, so an empty body is sent.
                httpsConn.send((data != null ? data.getBytes() : null));
                input = httpsConn.getResponse();
                // A null response is reported as false rather than as an exception.
                if (input == null) {
                    return false;
                }
                getDocument();
                result = document.getFirstChild().getTextContent();
                if (result == null) {
                    return false;
                } else {
                    // Reads the first GetSLDCertificate element, matched by its unprefixed tag
                    // name.
                    Node node = document.getElementsByTagName("GetSLDCertificate").item(0);
                    returnMap.put("ReturnContent", node.getTextContent());
                }
        } catch (Exception e) {
            throw e;
        }
        return true;
    }

    /**
     * CLP parsing, builds the certificate request address
     */
    @Override
    public void parseParams(String[] params) throws Exception {

        try {
            loginService.parseParams(params);
            for (int i = 0; i < params.length; i++) {
                if (params[i].equalsIgnoreCase("-addr")) {
                    sldAddr = params[++i];
                } else if (params[i].equalsIgnoreCase("-siteusername")
                                                            || params[i].equalsIgnoreCase("-siteuserpwd")) {
                    i++;
                    continue;
                } else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }
            data = "";
            // sldAddr now ends in /sld/sld.svc/GetSLDCertificate; the OD subclass relies on the
            // /sld/sld.svc marker to rewrite it.
            sldAddr += "/sld/sld.svc/GetSLDCertificate";
        } catch (Exception e) {
            throw e;
        }

    }

    @Override
    public boolean processService() throws Exception {
        try {
            loginService.processService();
            return getSLDCertificate();
        } catch (Exception e) {
            throw e;
        }

    }

}
