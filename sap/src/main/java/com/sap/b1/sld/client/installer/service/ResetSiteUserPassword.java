/*
 * Changes the site user's password on the remote server. parseParams passes the arguments to its
 * Login and requires -siteuserpwd and -newpass. It then builds a JSON body with the escaped old
 * and new passwords and fixes the target URL. processService logs in and calls resetPassword,
 * which posts that body and accepts only a reply whose text is true.
 */
package com.sap.b1.sld.client.installer.service;

import com.sap.b1.sld.client.installer.annotation.Service;
import com.sap.b1.sld.common.utils.StringUtils;

@Service(name = "resetSiteUserPassword")
public class ResetSiteUserPassword extends BaseSLDService{

	private String oldPass = null;
	private String newPass = null;
	/**
	 * Sent as the body ID; it matches the fixed binding key 1 in the request URL.
	 */
	private String namedUserID = "1";
	
	private Login loginService = null;
	
	public ResetSiteUserPassword(){
		super();
		initVar();
		loginService = new Login();
	}
	
	@Override
	public void parseParams(String [] params) throws Exception {
		
		data = "{";
		String protocol ="https://";
		
		try {
			loginService.parseParams(params);
		}
		catch(Exception e){
			throw e;
		}
		
		try{
			// Options and values come in pairs, so an odd count means a value is missing. For
			// example, [-addr, host, -newpass] fails here before any option is read.
			if( params.length %2 !=0 ){
				throw new Exception("Incompleted values, please make sure that each parameter has a value");
			}
			
			for(int i=0;i<params.length;i++){
				if(params[i].equalsIgnoreCase("-addr")){
					sldAddr = params[++i];
					int index = sldAddr.indexOf("http");
					if( index != -1 ){
						index = sldAddr.indexOf("//");
						protocol = sldAddr.substring(0, index+2);
					}
	
				}
				else if(params[i].equalsIgnoreCase("-siteusername")){
					// Only the old password is taken from the site-user options; the user name is
					// skipped.
					++i;
				}
				else if(params[i].equalsIgnoreCase("-siteuserpwd")){
					oldPass = params[++i];
				}
				else if(params[i].equalsIgnoreCase("-newpass")){
					newPass = params[++i];
				}
				else{
					throw new Exception("Invalid parameter "+params[i]);
				}
			}
			
			if(oldPass==null||newPass==null ){
				throw new Exception("Please make sure that all required parameters are completed");
			}
			
			
			data += "\"ID\":\""+namedUserID+"\",";
			// escapeJSON keeps quotes or backslashes in a password from breaking the hand-built
			// JSON.
			data += "\"OldPassword\":\""+StringUtils.escapeJSON(oldPass)+"\",";
			data += "\"NewPassword\":\""+StringUtils.escapeJSON(newPass)+"\"}";
							
			if(sldAddr.indexOf("http")==-1){
				sldAddr = protocol+sldAddr;
			}
			sldAddr += "/sld/sld0100.svc/NamedUserBindings(1)/ChangePassword";
		}
		catch(Exception e){
			throw e;
		}
		
	}

	public boolean resetPassword() throws Exception{
		try{
			httpsConn = loginService.getHttpsConnection();
			httpsConn.openConnection("POST",sldAddr);
			httpsConn.setConnRequestProperty("SBO-SLD-APP-ID", APPID);
			httpsConn.send(data.getBytes());
			input = httpsConn.getResponse();
			this.getDocument();
			// Any reply text other than true, compared case-insensitively, raises a
			// RuntimeException instead of returning false.
			result = document.getFirstChild().getTextContent();
			System.out.println("result: "+result);
			if(!result.equalsIgnoreCase("true")){
				throw new RuntimeException("Reset Site User password failed! ");
			}
			
			return true;
		}
		catch(Exception e){
			throw e;
		}

	}

	@Override
	public boolean processService() throws Exception {
		try {
			loginService.processService();
		}
		catch(Exception e){
			throw e;
		}

		return resetPassword();
	}


}
