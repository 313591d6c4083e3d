/*
 * Turns command-line options into a JSON body for a backup service and POSTs it to the SLD
 * "BackupServices" endpoint using the admin credentials. It reports success when the reply names a
 * positive id. parseParams must run before registerBackupService, because the request body comes
 * from the inherited data field that parseParams fills. The reply is read through the inherited
 * input, document and result fields, so both methods share state with the base class.
 * processService only delegates to registerBackupService.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.client.stateless.SLDPostService;
import com.sap.b1.sld.common.utils.StreamUtils;

import org.apache.http.client.methods.CloseableHttpResponse;

@Service(name = "backupservice")
class RegisterBackupService extends BaseSLDService {
	
    public boolean registerBackupService() throws Exception {
    	SLDPostService postService = new SLDPostService(getSLDServiceURL() + "BackupServices");
    	postService.setAcceptAsHtmlPage();
    	postService.setContentTypeASJSON();
    	postService.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
        // The header value is sent exactly as written in this literal.
        postService.addHeader("SBO-SLD-APP-ID",
            "YOUR_SLD_APP_ID");
        postService.setRequestData(data);
        
        // call the REST API to register the backup service
        CloseableHttpResponse httpRes = null;
        try {
        	httpRes = postService.execute();
        	input = httpRes.getEntity().getContent();
 
            getDocument();

            // A reply that yields no document after getDocument() is reported as an already
            // registered service.
            if (document == null) {
                throw new Exception("The specified backup service has been already registered!");
            }

            result = document.getFirstChild().getTextContent();

            if (result == null) {
                return false;
            }

            String strId = null;
            int id = 0;
            // The id sits between the first "(" and the first ")". For example,
            // "BackupServices(12)" gives 12 and returns true, while "(0)" returns false. A
            // non-numeric id throws NumberFormatException, which the catch below rethrows.
            int leftBracket = result.indexOf("(");
            int rightBracket = result.indexOf(")");

            if (leftBracket == -1 || rightBracket == -1 || leftBracket >= rightBracket) {
                return false;
            }
            strId = result.substring(leftBracket + 1, rightBracket);
            id = Integer.parseInt(strId);
            return (id > 0);
        } catch (Exception ex) {
        	// For an OD service with an HTTPS connection, the error body is parsed. A message
        	// starting with "1024" is turned into a connect failure, and anything else falls
        	// through to the original exception.
        	if (getIsOD() && this.httpsConn != null) {
        		input = this.httpsConn.getErrorResponse();
        		getDocument();
        		result = document.getFirstChild().getTextContent();
        		if (result.startsWith("1024")) {
        			throw new Exception("Can not connect to the backup service to be registered.");
        		}
        	}
        	throw ex;
        } finally {
        	// Runs on every path, so the response is closed whether the call returns or throws.
        	StreamUtils.close(httpRes);
        }
    }

    @Override
    public void parseParams(String[] params) throws Exception {
        try {
            data = "{";

            // Each option consumes the next element through ++i. An option given last with no
            // value throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < params.length; i++) {

                if (params[i].equalsIgnoreCase("-addr")) {

                    sldAddr = params[++i];
                } else if (params[i].equalsIgnoreCase("-url")) {

                    String server = params[++i];
                    String link = server;
                    int protocolIndex = server.indexOf("http");
                    if (protocolIndex == -1) {

                        throw new Exception("Invalid url format, it should begin with \"http(s)://hostname:port\"");
                    }

                    int slashIndex = server.indexOf("//");
                    link = server.substring(slashIndex + 2);

                    int colonIndex = link.indexOf(":");
                    if (colonIndex == -1) {

                        throw new Exception("Invalid url format, it should begin with \"http(s)://hostname:port\"");
                    }

                    data += "\"Link\":" + "\"" + server + "\",";

                } else if (params[i].equalsIgnoreCase("-dburl")) {

                    String server = params[++i];

                    // For example, "db:30015" gives Name "db", Port "30015" and Machine Hostname
                    // "db". A port of "0" is rejected, and "abc" throws NumberFormatException.
                    int colonIndex = server.indexOf(":");

                    String name = null;
                    String port = null;
                    if (colonIndex == -1) {

                        throw new Exception("Invalid url format, it should contain \"hostname:port\"");
                    }

                    name = server.substring(0, colonIndex);
                    port = server.substring(colonIndex + 1);

                    if (name == null || name == "" || port == null || port == ""
                            || Integer.parseInt(port) <= 0) {

                        throw new Exception("Invalid url format, it should begin with \"http(s)://hostname:port\"");
                    }

                    data += "\"Name\":" + "\"" + name + "\",";
                    data += "\"Port\":" + "\"" + port + "\",";
                    data += "\"Machine\":{\"Hostname\":\"" + name + "\"},";
                } else if (params[i].equalsIgnoreCase("-desc")) {

                    data += "\"Description\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-stat")) {

                    data += "\"Status\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-lcstat")) {

                    data += "\"LifeCycleStatus\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-ver")) {

                    data += "\"Version\":\"" + params[++i] + "\",";
                } else if (params[i].equalsIgnoreCase("-siteusername") ||
                        params[i].equalsIgnoreCase("-siteuserpwd")) {

                    // Skips both these options and their values; neither one reaches the JSON.
                    i++;// ignore
                } else {
                    throw new Exception("Invalid parameter " + params[i]);
                }
            }

            // Only -dburl writes Name, Port and Machine, so this check effectively makes -dburl
            // required.
            if (data.indexOf("Name") == -1 || data.indexOf("Port") == -1
                    || data.indexOf("Machine") == -1) {

                throw new Exception("Please make sure that all required parameters are completed");
            }

            // Drops the trailing comma left by the last field and closes the object.
            data = data.substring(0, data.length() - 1) + "}";
        } catch (Exception e) {
        	throw e;
        }
    }

    @Override
    public boolean processService() throws Exception {
        return registerBackupService();
    }
}
