/*
 * Installer command that registers a B1 web server with an SLD, or refreshes its metadata when a
 * component id is already known. parseParams must run before processService: it reads the login
 * options and the dispatcher config path and builds a dispatcher configuration. When no -id is
 * given, it also assembles a JSON body from -url and optional fields and fixes the target
 * collection URL. processService logs on through LoginOD and calls registerB1WebServer. That
 * method either posts the body and takes the new id from the reply, or sends a MERGE with fresh
 * metadata for the existing id. In both cases the SLD service builder is initialised with the id,
 * and the outcome is recorded in returnMap under ReturnContent.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.SLDServiceBuilder;
import com.sap.b1.sld.client.SLDServiceSpecs;
import com.sap.b1.sld.client.impl.SLDInfoXMLHolder;
import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.model.dispatcher.DispatcherConfig;
import com.sap.b1.sld.client.installer.model.dispatcher.ServerConfig;
import com.sap.b1.sld.client.installer.model.dispatcher.ServerConfig4B1WebServer;
import com.sap.b1.sld.client.model.SPInfo;
import com.sap.b1.sld.client.model.UserCredential;
import com.sap.b1.sld.common.utils.StringUtils;

class RegisterB1WebServer extends BaseSLDService {

    String dburl = null;
    private String dispatcherConfigPath;
    private Login loginService = null;
    private DispatcherConfig disConfig;
    private boolean updateMetadataOnly = false;
    
    public RegisterB1WebServer() {

        super.initVar();
        // Logon goes through LoginOD, and both the register request and the MERGE request take
        // their HTTPS connection from it.
        loginService = new LoginOD();
    }

    private String doRegisterAndSave() throws Exception {
        httpsConn = loginService.getHttpsConnection();

        httpsConn.openConnection("POST", sldAddr);
        
        httpsConn.setConnRequestProperty("SBO-SLD-APP-ID",APPID);
        
        // Posts the body built in parseParams to sldAddr, tagged with the app id header.
        httpsConn.send(data.getBytes());

        input = httpsConn.getResponse();
        getDocument();

        if (document == null) {
            throw new Exception(CommonString.registrationFailure);
        }

        // The id is read from the text of the document's first child, between the first "(" and
        // the first ")". Example: "B1WebServers(42)" yields "42". A missing bracket, or a ")"
        // before the "(", returns null.
        result = document.getFirstChild().getTextContent();

        if (result == null) {
            return null;
        }

        int leftBracket = result.indexOf("(");
        int rightBracket = result.indexOf(")");

        if (leftBracket == -1 || rightBracket == -1 || leftBracket >= rightBracket) {
            return null;
        }

        return result.substring(leftBracket + 1, rightBracket);
    }

    public boolean registerB1WebServer() throws Exception {

        try {
        	// An id that parses to zero or less means a new registration. A positive id, such as
        	// one given with -id, skips the post and only updates metadata.
        	if (StringUtils.parseInt(componentID) <= 0) {
        		componentID = doRegisterAndSave();
        	} else {
        		updateMetadataOnly = true;
        	}

        	// Checked again after registration, so an id that could not be taken from the reply
        	// stops the flow before the SLD config is built.
        	if (StringUtils.parseInt(componentID) <= 0) {
        		throw new Exception("Invalid component ID: " + componentID);
        	}

        	//complete the metadata sync
        	SLDServiceSpecs sldConfig = new SLDServiceSpecs();
        	// Points the config at the SLD root and marks the provider as a B1 web server with the
        	// admin credentials. Registration validation is skipped and SLD info and parameters
        	// are persisted. The config file location is set to the dispatcher config path just
        	// before init.
        	sldConfig.setSLDHost(sldRootURL);
        	sldConfig.setSPType(SPInfo.SPType.B1WebServers);
        	sldConfig.setAdminUserCredential(new UserCredential(adminUserName, adminUserPass));
        	sldConfig.setSkipPersistent(false);
        	sldConfig.setPersistentSLDInfo(true);
        	sldConfig.setPersistentSLDParameters(true);
        	sldConfig.setPerformRegisterValidation(false);
            sldConfig.setSPIdentity(componentID);

        	SLDInfoXMLHolder.setConfigFileLocation(dispatcherConfigPath);
        	SLDServiceBuilder.init(sldConfig);
        	
        	if (updateMetadataOnly) {
        		// Builds a body such as {"ID":42, "MetaData":"<base64 of the dispatcher config
        		// JSON>"}. The ID is written unquoted.
        		StringBuilder sb = new StringBuilder();        		
        		sb.append("{\"ID\":").append(componentID);
        		sb.append(", \"MetaData\":\"" + StringUtils.encodeBase64(disConfig.toJSON()) + "\"");
        		sb.append("}");
    			
        		httpsConn = loginService.getHttpsConnection();
        		String reqURL = String.format("%s/sld/sld0100.svc/%s(%s)", sldRootURL, SPInfo.SPType.B1WebServers.name(), componentID);
        		httpsConn.openConnection("MERGE", reqURL);
                httpsConn.setConnRequestProperty("SBO-SLD-APP-ID",APPID);
                httpsConn.send(sb.toString().getBytes());
                
                // An error stream means the update failed. Its text is recorded after "false&" and
                // the method returns false instead of throwing.
                if (httpsConn.getErrorResponse() != null) {
                    returnMap.put("ReturnContent", "false&" + StringUtils.getStringFromInputStream(httpsConn.getErrorResponse()) );
                    return false;
                }
            	returnMap.put("ReturnContent", "true");
            	return true;
            }     	
        	
	        // On the registration path, ReturnContent carries the id in a marker, e.g.
	        // [REGISTER_ID:${42}].
	        returnMap.put("ReturnContent", "[REGISTER_ID:${" + componentID + "}]");
        	return StringUtils.parseInt(componentID) > 0;
        } catch (Exception e) {
        	// Any failure records a NULL id marker before the exception is rethrown, so returnMap
        	// holds a result either way.
        	returnMap.put("ReturnContent", "[REGISTER_ID:NULL]");
            throw e;
        }
    }

    @Override
	public void parseParams(String[] params) throws Exception {
		try {

			loginService.parseParams(params);
			// Starts the JSON body. Each field is appended with a trailing comma, and the last
			// comma is replaced by the closing brace at the end.
			data = "{";

			dispatcherConfigPath = paramData.get("-dispatcherConfigPath");
			if (StringUtils.isEmpty(dispatcherConfigPath)) {
				throw new IllegalArgumentException("Command \"dispatcherConfigPath\" is mandatory");
			}
			// The dispatcher config holds one default web-server entry. The local B1 path is added
			// when -b1WebServerLocation is given. Its JSON later becomes the base64 MetaData
			// field.
			disConfig = new DispatcherConfig();
			ServerConfig srvConfig = ServerConfig4B1WebServer.getDefaultServerConfiguration();
			String b1Path = paramData.get("-b1WebServerLocation");
			if (!StringUtils.isEmpty(b1Path)) {
				srvConfig.addProperty("B1WebServerLocalPath", b1Path);
			}
			disConfig.addServer(srvConfig);

			// With -id, neither the body nor the target URL is built, and the given id is used
			// directly.
			if (paramData.get("-id") != null) {
				componentID = paramData.get("-id");
			} else {
				String server = paramData.get("-url");

				String link = server;
				int protocolIndex = server.indexOf("http");

				// if it is full path of http(s) format
				if (protocolIndex != -1) {
					// get the "//" index
					int slashIndex = server.indexOf("//");
					// format link to remove "http" or "https"
					link = server.substring(slashIndex + 2);
				}
				// delimiter between hostname and port
				int colonIndex = link.indexOf(":");
				int slashIndex = link.indexOf("/");

				String name = null;
				String port = null;
				// The host is the text before the first colon, and the port is the text between
				// that colon and the first slash, e.g. srv:8443/x gives srv and 8443. A port that
				// is not a number makes Integer.parseInt throw NumberFormatException.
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
				if (name == null || name.isEmpty() || port == null || port.isEmpty() || Integer.parseInt(port) <= 0) {
					throw new Exception("Invalid url format, it should contain \"hostname:port\"");
				}

				data += "\"URL\":\"" + name + ":" + port + "\",";
				// Machine.Hostname uses -hostname when given, otherwise the host taken from -url.
				String hostName = paramData.get("-hostname");
				if (!StringUtils.isEmpty(hostName)) {
					data += "\"Machine\":{\"Hostname\":\"" + hostName + "\"},";
				} else {
					data += "\"Machine\":{\"Hostname\":\"" + name + "\"},";
				}

				if (server.equals(link)) {
					link = "https://" + link;

				} else {
					link = server;
				}

				if (link.endsWith("/dispatcher")) {
					data += "\"AccessURL\":\"" + link + "\",";

				} else {
					data += "\"AccessURL\":\"" + link + "/dispatcher\",";
				}
				// -exturl gets /dispatcher appended exactly as given.
				if (!StringUtils.isEmpty(paramData.get("-exturl"))) {
					data += "\"ExtAccessURL\":\"" + paramData.get("-exturl") + "/dispatcher\",";
				}

				if (!StringUtils.isEmpty(paramData.get("-desc"))) {
					data += "\"Description\":\"" + paramData.get("-desc") + "\",";
				}

				if (!StringUtils.isEmpty(paramData.get("-stat"))) {
					data += "\"Status\":\"" + paramData.get("-stat") + "\",";
				}
				if (!StringUtils.isEmpty(paramData.get("-lcstat"))) {
					data += "\"LifeCycleStatus\":\"" + paramData.get("-lcstat") + "\",";
				}

				if (!StringUtils.isEmpty(paramData.get("-ver"))) {
					data += "\"Version\":\"" + paramData.get("-ver") + "\",";
				}

				data +=  "\"MetaData\":\"" + StringUtils.encodeBase64(disConfig.toJSON()) + "\",";

				if (data.indexOf("Name") == -1 || data.indexOf("URL") == -1
						|| data.indexOf("Machine") == -1) {
					throw new Exception("Please make sure that all required parameters are completed");
				}
				if (sldAddr.indexOf("http") == -1) {
					sldAddr = "https://" + sldAddr;
				}

				sldAddr += "/sld/sld0100.svc/B1WebServers";

				// Drops the comma left by the last field and closes the object.
				data = data.substring(0, data.length() - 1) + "}";

				if (paramData.get("-dburl") != null) {
					dburl = paramData.get("-dburl");
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

    @Override
    public boolean processService() throws Exception {
        try {
            // The logon runs before registration, and any exception from either step is passed on
            // unchanged.
            loginService.processService();
            return registerB1WebServer();
        } catch (Exception e) {
            throw e;
        }
    }
}
