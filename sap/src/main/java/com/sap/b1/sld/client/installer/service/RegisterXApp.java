/*
 * Registers a service entry with a remote server and can also link it to a common-database service
 * unit. parseParams must run first. It passes the arguments to its Login instance, builds the JSON
 * body in data, and derives two endpoint URLs from -addr. processService then logs in through that
 * Login and calls registerXApp. registerXApp posts the body and reads the new ID from the reply;
 * when -dburl was given, it also looks up the matching service unit and merges a link to the new
 * entry into it.
 */
package com.sap.b1.sld.client.installer.service;

import org.w3c.dom.NodeList;

class RegisterXApp extends BaseSLDService {

	/**
	 * Login authenticates and supplies the connection that every request here uses, so its
	 * processService must run before registerXApp.
	 */
	private Login loginService = null;
	
	// service unit ID for common database
	private String sunitID = null;
	/**
	 * Base URL of the service-unit collection, derived in parseParams and used only when dburl is
	 * set.
	 */
	private String sunitURL = null;
	
	// database url
	String dburl=null;
	
	
	public static String APPID = "5645523035534C4453424F436C69656E743A2D3031343335353731363033383836391DABA11517901AA491C4254DF6F06BAC58DE5D28";
	
	public RegisterXApp(){
		this.initVar();
		loginService = new Login();
	}
	

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
		}
		catch(Exception e){
			throw e;
		}

		return this.registerXApp();
	}

	@Override
	public void parseParams(String [] params) throws Exception {
		try {
			loginService.parseParams(params);
		}
		catch(Exception e){
			throw e;
		}
		 
		
		// The object is built by concatenation, and every field ends with a comma that is trimmed
		// after the loop.
		data = "{";
		String protocol ="https://";
		// Each option is followed by its value; params[++i] consumes that value, so the loop
		// resumes at the next option.
		for(int i=0;i<params.length;i++){
			if(params[i].equalsIgnoreCase("-addr")){
				sldAddr = params[++i];
				int index = sldAddr.indexOf("http");
				if( index != -1 ){
					index = sldAddr.indexOf("//");
					protocol = sldAddr.substring(0, index+2);
				}
			}
			else if(params[i].equalsIgnoreCase("-url")){
				String server = params[++i];
				String link = server;
				int index = server.indexOf("http");
				if(index == -1){
					throw new Exception ("Invalid url format, it should contain \"hostname:port\"");
				}
				index = server.indexOf("//");
				link = server.substring(index+2);
				index = link.indexOf(":");
				int slash = link.indexOf("/");
				String name = null;
				String port = null;
		    	if(index == -1){
		    		throw new Exception ("Invalid url format, it should contain \"hostname:port\"");
		    	}
		    	else{
		    		name = link.substring(0, index);
		    		if(slash!=-1){
		    			port = link.substring(index+1,slash);
		    		}    			
		    		else{
		    			port = link.substring(index+1);
		    		}
		    			
		    	}
		    	
		    	// Integer.parseInt throws NumberFormatException for a non-numeric port such as
		    	// 30a, which also aborts parsing.
		    	if(name == null || name == "" || port == null || port == "" || Integer.parseInt(port)<=0){
		    		throw new Exception ("Invalid url format, it should contain \"hostname:port\"");
		    	}
		    	
				// Name and Machine.Hostname both carry the host part, while Link keeps the full
				// -url text.
				data+=("\"Name\":\""+name+"\",");
				data+=("\"Port\":\""+port+"\",");
				data+=("\"Machine\":{\"Hostname\":\""+name+"\"},");
				data+=("\"Link\":\""+server+"\",");
			}

			else if(params[i].equalsIgnoreCase("-desc")){
				data+=("\"Description\":\""+
							params[++i]+"\",");
			}
			
			else if(params[i].equalsIgnoreCase("-dburl")){
				dburl=params[++i];
			}
			
			else if(params[i].equalsIgnoreCase("-stat")){
				data+=("\"Status\":\""+
							params[++i]+"\",");
			}

			else if(params[i].equalsIgnoreCase("-lcstat")){
				data+=("\"LifeCycleStatus\":\""+
							params[++i]+"\",");
			}
			
			else if(params[i].equalsIgnoreCase("-siteusername")){
				// The same array goes to loginService.parseParams; here only the values are
				// skipped, so these options don't reach the invalid-parameter branch.
				++i;
			}
			else if(params[i].equalsIgnoreCase("-siteuserpwd")){
				++i;
			}
			else{
				throw new Exception("Invalid parameter "+params[i]);
			}
		}
		
		// These keys are appended by the -url branch.
		if(data.indexOf("Name")==-1||data.indexOf("Port")==-1 ||
				data.indexOf("Machine")==-1){
			throw new Exception("Please make sure that all required parameters are completed");
		}
			
		if(sldAddr.indexOf("http")==-1){
			sldAddr = protocol+sldAddr;
		}
		// Taken before the XAppServices suffix is added, so both URLs share the same base.
		sunitURL = sldAddr+"/sld/sld0100.svc/ServiceUnits";
		
		sldAddr += "/sld/sld0100.svc/XAppServices";
		
		// drop the trailing comma and close the JSON object
		data = data.substring(0, data.length()-1);
		data += "}";
	}

	/**
	 * Returns true only for a positive ID between parentheses. Null text or missing or misordered
	 * parentheses give false, and a non-numeric ID throws NumberFormatException.
	 */
	public boolean registerXApp() throws Exception{
		try{
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("POST",sldAddr);
			
			// The app-ID header is added to this POST only when the login reports getIsOD(); the
			// later MERGE always sends it.
			if(loginService.getIsOD())
				httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
			
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			this.getDocument();
			if(document == null){
				throw new Exception("Please check if the specified service had been registered, if not, some unexpected errors occured!");
			}
			
			result = document.getFirstChild().getTextContent();
	
			if(result == null){
				return false;
			}
			
			// the new service ID is returned between brackets
			String strId = null;
			int id = 0;
			// For reply text ending in XAppServices(42), strId is 42, so id is 42 and the method
			// returns true.
			int leftBracket = result.indexOf("(");
			int rightBracket = result.indexOf(")");
			if(leftBracket==-1 || rightBracket ==-1){
				return false;
			}
			if(leftBracket>=rightBracket){
				return false;
			}
			strId = result.substring(leftBracket+1,rightBracket);
			id = Integer.parseInt(strId);
			
			if(dburl != null){
				httpsConn = loginService.getHttpsConnection();
				// Builds an OData $filter with a percent-encoded space and quote, for example
				// ...Name%20eq%20%27db1%27 for dburl db1.
				httpsConn.openConnection("GET",sunitURL + "?$filter=" + 
						"CommonDatabase/DatabaseInstance/Name"+"%20eq%20%27"+dburl+"%27");
				input = httpsConn.getResponse();
				this.getDocument();
				if(document == null){
					throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
				}
				
				// When several units match, only the first ID is used.
				NodeList nodes = document.getElementsByTagName("d:ID");
				if(nodes==null || nodes.getLength() == 0){
					throw new Exception("CommonDB doesn't exist");
				}
				sunitID = nodes.item(0).getTextContent();

				// link the registered service to the common database service unit
				httpsConn.openConnection("MERGE",sunitURL+"("+sunitID+")");
				httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);				
				// Points the unit's XAppService navigation at the new entry's URI, built from
				// sldAddr plus the ID in parentheses.
				String mergeData="{\"ID\":" + sunitID +", "+
						   "\"XAppService\":"+
						   "{\"__metadata\":{\"uri\":\""+sldAddr + "("+strId+")"+"\"}}"+
						   "}";
				httpsConn.send(mergeData.getBytes());
				input = httpsConn.getResponse();				
				
			}			
			// The outcome depends only on the ID from the registration reply.
			return id > 0? true:false;
		}
		catch(Exception e){
			throw e;
		}
		
	}

}
