/*
 * Sends one GET for SystemInformation(1) with the app ID header and succeeds when the first
 * d:Value is non-empty. parseParams must run first to build requestURL.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;

import org.w3c.dom.NodeList;

/**
 * Checks whether the SLD is available, without logging on.
 */
@Service(name = "sldStatus")
public class GetSLDStatus extends BaseSLDService {
	
	private String requestURL = null;
	
	/**
	 * default constructor
	 */
	public GetSLDStatus(){
		
		initVar();
	}	
	
	/**
	 * get the SLD status
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean getStatus() throws Exception {
		try {
			// A plain HttpsConnection is created here, not one taken from a Login helper.
			httpsConn = new HttpsConnection();
			httpsConn.openConnection("GET", requestURL);
			httpsConn.setConnRequestProperty("SBO-SLD-APP-ID",APPID);
			input = httpsConn.getResponse();

			getDocument();

			if (document == null) {
				throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}

			// Only the first d:Value is checked, and it only has to be non-empty; its content is
			// not compared with any expected value.
			NodeList nodes = document.getElementsByTagName("d:Value");
			if (nodes == null || nodes.getLength() == 0) {
				// Failures throw rather than return false, so the method returns true only on
				// success.
				throw new RuntimeException("Get SLD status failed! ");
			} else {
				String productStr = nodes.item(0).getTextContent();
				if (productStr.isEmpty()) {
					throw new RuntimeException("Get SLD status failed! Empty "
							+ "Product value.");
				}

			}
		} catch (Exception e) {
			throw e;
		}
		return true;
	}
	
	/**
	 * CLP parsing, builds the system information request URL
	 */
	@Override
	public void parseParams(String[] params) throws Exception {
	    
		try {
				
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
			
			if(!sldAddr.startsWith("https://") && !sldAddr.startsWith("http://")){
				sldAddr = "https://" + sldAddr;
			}
			requestURL = sldAddr + "/sld/sld.svc/SystemInformation(1)";
		} catch (Exception e) {
			throw e;
		}

	}
	
	@Override
	public boolean processService() throws Exception{
		try{
			return getStatus();
		}catch(Exception e){
			throw e;
		}		
	}
}
