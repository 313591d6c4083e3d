/*
 * Registers a B1A analytics service with the SLD service and binds it to the service unit of a
 * common database. parseParams builds a JSON body from the flags and derives the AnalyticsServices
 * and ServiceUnits URLs. processService logs in through the shared Login, whose connection every
 * request uses. forceRegisterB1A first looks up the host name: an existing entry is reused and its
 * AccessURL updated if it changed, otherwise the body is POSTed. bindB1a then links the ID to the
 * ServiceUnit whose database instance name equals -dburl.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

@Service(name = "fb1a")
class ForceRegisterB1A extends BaseSLDService {

	private String sunitID = null;
	private String sunitURL = null;
	private String returnStr = null;
	private String b1aHostName = null;
	private String b1aID = null;
	private String b1aUrl = null;
	String dburl = null;
	private Login loginService = null;

	public ForceRegisterB1A() {
		initVar();
		loginService = new Login();
		// This placeholder becomes ReturnContent if registration fails before bindB1a replaces it.
		returnStr = "[REGISTER_ID:NULL]";
	}

	/**
	 * Check if B1A has been registered to SLD
	 * 
	 * if B1A has been registered to SLD, also check if the B1A's AccessURL has
	 * been changed; if so, the SLD metadata is updated
	 * 
	 * @exception Exception
	 *				when failed to search the B1A service from SLD
	 * 
	 * @return true if the B1A has been registered, otherwise return false
	 */
	private boolean isB1ARegistered() throws Exception {

		// %20eq%20%27 encodes " eq '", so the query is Name eq '<host>' against the
		// AnalyticsServices URL.
		String b1aQueryUrl = sldAddr + "?$filter=Name%20eq%20%27" + b1aHostName + "%27"; 

		httpsConn.openConnection("GET", b1aQueryUrl);
		input = httpsConn.getResponse();

		getDocument();
		if (document == null)
			return false;

		// The ID is the text between the first '(' and ')' of the first node, so
		// ...AnalyticsServices(12)... gives 12. A non-numeric ID makes parseInt throw, and an ID
		// of 0 or less counts as not registered.
		result = document.getFirstChild().getTextContent();
		String strId = null;
		int id = 0;

		int leftBracket = result.indexOf("(");
		int rightBracket = result.indexOf(")");

		if (leftBracket != -1 && rightBracket != -1 && leftBracket < rightBracket) {
			strId = result.substring(leftBracket + 1, rightBracket);
			id = Integer.parseInt(strId);
			if (id > 0) {
				b1aID = strId;

				NodeList nodes = document.getElementsByTagName("d:AccessURL");
				// Only the first d:AccessURL is compared, ignoring case, with the URL built from
				// -url.
				String originalUrl = nodes.item(0).getTextContent();

				if (!originalUrl.equalsIgnoreCase(b1aUrl)) {
					updateB1a();
				}
				return true;
			}
		}

		return false;
	}

    private void updateB1a() throws Exception {

        final String updateData = "{\"ID\":" + this.b1aID + ", \"AccessURL\":\"" + this.b1aUrl + "\"}";
        
        httpsConn = loginService.getHttpsConnection();
        // Lists every AnalyticsServices entry again and checks that b1aID is among their d:ID
        // values. If the entry has disappeared since the lookup, this raises an exception instead
        // of sending the MERGE.
        httpsConn.openConnection("GET", sldAddr);
        input = httpsConn.getResponse();
        getDocument();
        if (document == null)
            throw new Exception(CommonString.connectionFailed);
        
        NodeList IDList = document.getElementsByTagName("d:ID");
        if (IDList == null || IDList.getLength() == 0)
            throw new Exception("There is no B1A service registered");
        
        boolean idExist = false;
        for (int i = 0; i < IDList.getLength(); i++) {
            String ID = IDList.item(i).getTextContent();
            if (ID.equalsIgnoreCase(b1aID))
                idExist = true;
        }
        if (!idExist)
            throw new Exception("The specified service did not register to the SLD");
        
        httpsConn.openConnection("MERGE", sldAddr + "(" + this.b1aID + ")");
        
        httpsConn.send(updateData.getBytes());
        this.input = this.httpsConn.getResponse();
		
	}
	
	/**
	 * Bind analytics service to CommonDB
	 * 
	 * @param strId
	 * 			the id of the B1A service which would bind to CommonDB
	 * 
	 * @exception Exception
	 *			when SLD connection fails, or not found CommonDB, or failed to bind to CommonDB
	 *
	 */
	private void bindB1a(String strId) throws Exception {
	    this.httpsConn = this.loginService.getHttpsConnection();
		// The filter follows the path CommonDatabase/DatabaseInstance/Name to match the -dburl
		// instance, and the first matching d:ID is taken as the service unit.
		this.httpsConn.openConnection("GET", sunitURL + "?$filter=" + "CommonDatabase/DatabaseInstance/Name"
				+ "%20eq%20%27" + this.dburl + "%27");
		
		this.input = this.httpsConn.getResponse();

		getDocument();
		if (document == null)
			throw new Exception(CommonString.connectionFailed);
		
		NodeList nodes = document.getElementsByTagName("d:ID");
		if (nodes == null || nodes.getLength() == 0)
			throw new Exception("CommonDB doesn't exist");

		this.sunitID = nodes.item(0).getTextContent();
				
		this.httpsConn.openConnection("MERGE", sunitURL + "(" + this.sunitID + ")");
        
        this.httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
        
		// The link is set through __metadata.uri pointing at AnalyticsServices(<strId>), for
		// example {"ID":5, "AnalyticsService":{"__metadata":{"uri":".../AnalyticsServices(12)"}}}.
		String data = "{\"ID\":" + this.sunitID + ", " + "\"AnalyticsService\":" + 
			    "{\"__metadata\":{\"uri\":\"" + sldAddr + "(" + strId + ")\"}}" + "}";
		
		httpsConn.send(data.getBytes());
		input = httpsConn.getResponse();
		
		// The ID is wrapped literally in ${...}, so ID 12 gives [REGISTER_ID:${12}].
		returnStr = "[REGISTER_ID:${" + strId + "}]";
		this.returnMap.put("ReturnContent", returnStr);
	}
	
	public boolean forceRegisterB1A() throws Exception {

		try {
			httpsConn = loginService.getHttpsConnection();
			if (isB1ARegistered()) {
				bindB1a(b1aID);
				return true;
			}
			
			httpsConn.openConnection("POST", sldAddr);
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			getDocument();
			// The new entry's ID is read the same way as in isB1ARegistered: the digits between
			// the first '(' and ')'.
			result = document.getFirstChild().getTextContent();

			if (result == null)
				return false;

			String strId = null;
			int id = 0;

			int leftBracket = result.indexOf("(");
			int rightBracket = result.indexOf(")");

			if (leftBracket == -1 || rightBracket == -1 || leftBracket >= rightBracket)
				throw new Exception("register B1A failed");
			strId = result.substring(leftBracket + 1, rightBracket);
			id = Integer.parseInt(strId);

			if (dburl == null || id <= 0)
				throw new Exception("register B1A failed");
			
			bindB1a(strId);
			
			return id > 0;
		} catch (Exception e) {
			// On any failure ReturnContent gets the current returnStr, which is still the NULL
			// placeholder unless bindB1a finished.
			this.returnMap.put("ReturnContent", returnStr);
			throw e;
		}
	}

	@Override
	public void parseParams(String[] args) throws Exception {
		try {
			// Login parses the same array; -siteusername and -siteuserpwd are skipped here
			// together with their values.
			loginService.parseParams(args);
			// Pass in Parameters such as SL Product Ver, B1A Description, etc

			this.data = "{";

			// parse the input parameters
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-addr")) {
					i++;
					this.sldAddr = args[i];

				} else if (args[i].equalsIgnoreCase("-url")) {
					i++;
					String server = args[i];
					String link = server;
					String name = null;
					String port = null;
					int protocolIndex = server.indexOf("http");
					if (protocolIndex != -1) {
						int slashIndex = server.indexOf("//");
						link = server.substring(slashIndex + 2);
					}

					int colonIndex = link.indexOf(":");
					int slashIndex = link.indexOf("/");
					if (colonIndex == -1) {
						throw new Exception("Invalid url format, it should contain \"hostname:port\"");
					}

					name = link.substring(0, colonIndex);
					if (slashIndex != -1) {
						port = link.substring(colonIndex + 1, slashIndex);
					} else {
						port = link.substring(colonIndex + 1);
					}

					this.data += ("\"Name\":\"" + name + "\",");

					if (name == null || name.isEmpty() || port == null || port.isEmpty())
						throw new Exception("Invalid url format, it should contain \"hostname:port\"");

					// parseInt throws NumberFormatException for a non-numeric port, and a port of
					// zero or less is rejected with the format message.
					if (Integer.parseInt(port) <= 0)
						throw new Exception("Invalid url format, it should contain \"hostname:port\"");

					this.data += ("\"URL\":\"" + name + ":" + port + "\",");
					this.data += ("\"Machine\":{\"Hostname\":\"" + name + "\"},");

					b1aHostName = name;
					if (server.equals(link))
						link = "https://" + link;
					else
						link = server;
					b1aUrl = link;
					this.data += ("\"AccessURL\":\"" + link + "\",");
				} else if (args[i].equalsIgnoreCase("-desc")) {
					this.data += ("\"Description\":\"");
					this.data += (args[++i] + "\",");
				} else if (args[i].equalsIgnoreCase("-stat")) {
					this.data += ("\"Status\":\"");
					this.data += (args[++i] + "\",");
				} else if (args[i].equalsIgnoreCase("-dburl")) {
					++i;
					this.dburl = args[i];
				} else if (args[i].equalsIgnoreCase("-lcstat")) {
					this.data += ("\"LifeCycleStatus\":\"");
					this.data += (args[++i] + "\",");
				} else if (args[i].equalsIgnoreCase("-ver")) {
					this.data += ("\"Version\":\"");
					this.data += (args[++i] + "\",");
				} else if (args[i].equalsIgnoreCase("-siteusername") || args[i].equalsIgnoreCase("-siteuserpwd")) {
					++i;
					continue;
				} else {
					throw new Exception("Invalid parameter " + args[i]);
				}
			}

			// The three names are always added together by -url, so this check in effect requires
			// -url and a non-empty -dburl. It also ensures at least one trailing comma exists for
			// the substring below.
			if (this.data.indexOf("Name") == -1 || this.data.indexOf("URL") == -1 || this.data.indexOf("Machine") == -1
					|| this.dburl == null || this.dburl.isEmpty()) {
				throw new Exception("Please make sure that all required parameters are completed");
			}

			// sldAddr ends up as the AnalyticsServices collection used for the lookup, the POST
			// and the MERGE; sunitURL is the ServiceUnits collection used by bindB1a.
			if (sldAddr.indexOf("http") == -1) {
				sldAddr = "https://" + sldAddr;
			}

			sunitURL = sldAddr + "/sld/sld0100.svc/ServiceUnits";
			sldAddr = sldAddr + "/sld/sld0100.svc/AnalyticsServices";

			this.data = this.data.substring(0, this.data.length() - 1);
			this.data += "}";

		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
			return forceRegisterB1A();
		} catch (Exception e) {
			throw e;
		}

	}
}
