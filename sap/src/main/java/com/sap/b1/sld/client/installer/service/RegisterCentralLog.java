/*
 * Registers a central log folder with the SLD as the "centrallog" service. parseParams collects
 * the SLD address and the log URL, user and password. processService logs in and POSTs these
 * values as JSON to AddCentralLogFolder. A reply that parses into a document counts as success.
 * Otherwise the error response is read, and error text starting with 506 is reported as an already
 * registered CommonDB.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@Service(name = "centrallog")
final class RegisterCentralLog extends BaseSLDService{
    private Login loginService = null;
    private String url;
    private String userName;
    private String userPassword;
    
    public RegisterCentralLog(){
        super.initVar();
        loginService = new Login();
    }

    /**
     * parse params from command line, map params to variables
     */
    @Override
    public void parseParams(String[] params) throws Exception {
        loginService.parseParams(params);
        // Values are read at i+1 but not skipped. The loop passes over them only because just
        // tokens starting with "-" are examined, so a value beginning with "-" is treated as a
        // flag.
        for(int i=0;i<params.length;i++){
            if (params[i].startsWith("-")) {
                switch (params[i].toLowerCase()) {
                    case "-addr": 
                        this.sldAddr = params[i+1];
                        break;
                    // Accepted here but not used by this service.
                    case "-siteusername":
                    case "-siteuserpwd":
                        break;
                    case "-clogurl":
                        this.url = params[i+1];
                        break;
                    case "-cloguser":
                        this.userName = params[i+1];
                        break;
                    case "-clogpasswd":
                        this.userPassword = params[i+1];
                        break;
                    default:
                        throw new Exception("Invalid parameter " + params[i]);
                }
            }
        }
    }

    /**
     * process the service.we assume that "parseParams" has been called
     */
    @Override
    public boolean processService() throws Exception {
        loginService.processService();
        httpsConn = this.loginService.getHttpsConnection();
        // getResponse builds the JSON body and tries each candidate URL in turn.
        this.input = getResponse(httpsConn);
        getDocument();
        
        if (this.document == null) {
            this.input = httpsConn.getErrorResponse();
            getDocument();

            if (this.document == null) {
                throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
            }
            
            this.result = this.document.getFirstChild().getTextContent();
            
            if (this.result.startsWith("506")) {
                throw new Exception("CommonDB has been already registered in SLD");
            }
            
            throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
        }
        
        return true;
    }
    
    private InputStream getResponse(HttpsConnection httpsConn) {
        List<String> urls;
        if (this.sldAddr.startsWith("http")){
            urls = Arrays.asList(this.sldAddr);
        }else{
            urls = Arrays.asList("http://" + this.sldAddr, "https://" + this.sldAddr);
        }
        
        InputStream stream;
        // The three values pass through escapeJSON so that quotes in them cannot break the body.
        this.data = String.format("{\"RootUri\":\"%s\",\"UserName\":\"%s\",\"UserPassword\":\"%s\"}", 
                StringUtils.escapeJSON(this.url), StringUtils.escapeJSON(this.userName), StringUtils.escapeJSON(this.userPassword));
        
        for (String sldUrl : urls) {
            httpsConn.openConnection("POST", sldUrl + "/sld/sld.svc/AddCentralLogFolder");
            httpsConn.send(this.data.getBytes());
            stream = httpsConn.getResponse();            
            // The first non-null stream wins. If every attempt returns null, processService falls
            // back to the error response.
            if (stream != null){
                return stream;
            }
        }
        return null;
    }
}
