/*
 * Logs on through the Login helper, GETs the DatabaseInstances collection and writes each d:Name
 * to standard output, one per line. parseParams must run first so that requestURL is built.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

/**
 * Prints the database instances registered in the SLD.
 */
@Service(name = "getdblist")
class GetDBList extends BaseSLDService {
	
	private Login loginService = null;
	
	private String requestURL = null;
	
	/**
	 * default constructor
	 */
	public GetDBList(){
		
		initVar();
		loginService = new Login();
	}	
	
	/**
	 * Names go to System.out and ReturnValue is set to an empty string; an empty list throws
	 * instead of returning false, so this only ever returns true.
	 */
	public boolean getDBList() throws Exception{

		try{
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("GET", requestURL);
			input = httpsConn.getResponse();
			
			getDocument();
			
			// A missing document is reported as a connection failure.
			if(document == null){
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			
			NodeList nodes = document.getElementsByTagName("d:Name");
			if(nodes == null || nodes.getLength() == 0){
				throw new Exception("There is no database instance registered");
			}else{
				for(int i = 0; i < nodes.getLength(); i++){
					System.out.println(nodes.item(i).getTextContent());
				}
			}
			returnMap.put("ReturnValue", "");
		}catch(Exception e){
			throw e;
		}
		return true;
	}
	
	/**
	 * CLP parsing, builds the database instance request URL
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
			// -addr is used exactly as given; no scheme is added here.
			requestURL = sldAddr + "/sld/sld0100.svc/DatabaseInstances";
		} catch (Exception e) {
			throw e;
		}

	}
	
	@Override
	public boolean processService() throws Exception{
		try{
		    loginService.processService();
			return getDBList();
		}catch(Exception e){
			throw e;
		}		
	}
}
