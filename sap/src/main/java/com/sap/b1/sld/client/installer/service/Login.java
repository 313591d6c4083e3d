/*
 * Logs on to an SLD server through one HttpsConnection, which getHttpsConnection exposes so the
 * caller can reuse its session cookies. parseParams must run first: it normalizes the address,
 * chooses the logon operation from the options and builds the JSON body. login then asks
 * SystemInformation whether the server is on premise and adjusts the path, operation and body to
 * match. It posts the body and requires the response text "true". If the send fails, it probes
 * plain HTTP to tell a wrong scheme apart from an unreachable server.
 */
package com.sap.b1.sld.client.installer.service;

import com.google.gson.GsonBuilder;
import com.sap.b1.sld.client.installer.CommonString;
import com.sap.b1.sld.client.installer.annotation.Service;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NodeList;

@Service(name = "login")
class Login extends BaseSLDService{
	/**
	 * The logon operation name. parseParams sets it and login may switch it.
	 */
	public String loginAddr;
	
	/**
	 * Creating the HttpsConnection also sets the JVM-wide HTTPS defaults described in that class.
	 */
	Login()
	{
		httpsConn = new HttpsConnection();
		initVar();
	}
	
	// Probes the logon over plain HTTP, without the credentials, to detect a protocol mismatch
	private boolean testHttpLogin() throws Exception
	{
		// replace changes every "https" in the address, not only the scheme.
		String tmpSLDAddr = sldAddr.replace("https", "http");
		try
		{
			httpsConn.openConnection("POST", tmpSLDAddr);
			httpsConn.send("{}".getBytes());
			input = httpsConn.getResponse();
			
			getDocument();
			// An unreadable or missing reply makes this step throw, and control passes to the
			// catch below.
			result = document.getFirstChild().getTextContent();
			return true;
		}catch(Exception e){
			if(getIsOD())
			{
				input = httpsConn.getErrorResponse();
				getDocument();
				result = document.getFirstChild().getTextContent();
				// For an on-demand server, an error body starting with "4053" still counts as
				// having reached the server over HTTP.
				if(result.startsWith("4053"))
					return true;
			}
			return false;
		}
	}
	
	// Asks the SLD's system information, over this login's own connection, whether it runs on premise
	protected boolean isOnPremise() throws Exception
	{
		httpsConn.openConnection("GET", sldAddr + "/sld/sld.svc/SystemInformation(1)");
		input = httpsConn.getResponse();
		getDocument();
		if(document == null)
		{
			throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
		}
		NodeList values = document.getElementsByTagName("d:Value");
		if(values.getLength() == 0)
		{
			throw new Exception(CommonString.noSLDProductInfo);
		}
		// True when the first d:Value contains CommonString.sldForOP.
		return values.item(0).getTextContent().contains(CommonString.sldForOP);
	}
	
	protected boolean login() throws Exception 
	{
		// login appends a path to sldAddr, so calling it twice on the same instance appends the
		// path twice.
		if(isOnPremise())
		{
			// On premise, a token logon is turned into a service-user logon, and
			// "Account":"service" is inserted just after the opening brace. For example,
			// {"Token":"t"} becomes {"Account":"service","Token":"t"}.
			if(loginAddr.equals("LogonByServiceToken")){
				loginAddr = "LogonByServiceUser";
				StringBuffer stringBuffer = new StringBuffer(data); 
				String accountField = "\"Account\":\"service\",";
				data = stringBuffer.insert(1, accountField).toString();
			}
			sldAddr += "/sld/sld.svc/" + loginAddr;
            setIsOD(false);
		}else{
			// On demand, the mapping is reversed: a service-user logon becomes a token logon on
			// the sld0100 service path.
			if(loginAddr.equals("LogonByServiceUser"))
			{
				loginAddr = "LogonByServiceToken";
			}
			sldAddr += "/sld/sld0100.svc/" + loginAddr;
            setIsOD(true);
		}
		try
		{
			httpsConn.openConnection("POST", sldAddr);
			boolean httpsConnStatus = httpsConn.send(data.getBytes());
			if(!httpsConnStatus)
			{
				// send fails only when the body cannot be written, and the HTTP probe then decides
				// which message is thrown.
				boolean httpConnStatus = testHttpLogin();
				if(httpConnStatus)
					throw new Exception("Incorrect protocol");
				else
					throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			
			input = httpsConn.getResponse();
			
			getDocument();
			if(document == null)
			{
			    throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			result = document.getFirstChild().getTextContent();
			if(!result.equals("true"))
			{
				throw new Exception("Login failed, please confirm that the address and credential are correct and SLD is started");
			}
		}catch(Exception e)
		{
		    // For an on-demand server, an error body starting with "4053" replaces the failure
		    // with the login-failed message, unless the failure was the protocol mismatch. In
		    // every other case the original exception is rethrown.
		    if(getIsOD())
		    {
			input = httpsConn.getErrorResponse();
			getDocument();
			if(document == null)
			{
			    throw new Exception("Connection failed, please confirm that the SLD address is correct and SLD is started");
			}
			result = document.getFirstChild().getTextContent();
    			if(result.startsWith("4053") && !e.getMessage().equals("Incorrect protocol"))
    			{
    				throw new Exception("Login failed, please confirm that the address and credential are correct and SLD is started");
    			}
		    }
			throw e;
		}
		return true;
	}
	
	@Override
	public void parseParams(String[] params) throws Exception 
	{
	    // An odd count is rejected so params[i+1] exists for each recognized flag. Unrecognized
	    // tokens are skipped one at a time.
	    if(params.length %2 != 0)
	    {
	    	throw new Exception("Incompleted values, please make sure that each parameter has a value");
	    }
		Map<String, String> parameters = new HashMap<String, String>();
		boolean isSiteUser = false;
		boolean isServiceUser = false;
		boolean withServiceToken = false;
		for(int i = 0; i < params.length; i ++)
		{
			//add the login request parameters dynamically
			switch(params[i].toLowerCase())
			{
				case "-addr":
					sldAddr = params[i+1];
					break;
				case "-siteusername":
					parameters.put("Account", params[i+1]);
					// "-siteusername" and "-serviceuser" both write Account, so whichever comes
					// later in params wins.
					isSiteUser = params[i+1].equalsIgnoreCase("B1SiteUser");
					break;
				case "-siteuserpwd":
					parameters.put("Password", params[i+1]);
					break;
				case "-token":
					parameters.put("Token", params[i+1]);
					withServiceToken = true;
					break;
				case "-serviceuser":
					parameters.put("Account", params[i+1]);
					isServiceUser = params[i+1].equalsIgnoreCase("service");
					break;
			}
		}
		
		// Requires an address plus either a token or both an account and a password.
		if(sldAddr == null || !( parameters.containsKey("Token") || (parameters.containsKey("Account") && parameters.containsKey("Password"))))
		{
			throw new Exception("Please make sure that all required parameters are completed");
		}
		
		if(sldAddr.indexOf("http") == -1)
		{
			sldAddr = "https://" + sldAddr;
		}
		
		
		// With B1SiteUser the operation is LogonByNamedUser. With "-serviceuser service" plus a
		// token it is LogonByServiceUser, and with any other token it is LogonByServiceToken. With
		// only an account and password it is LogonBySystemUser.
		if(isSiteUser){
			loginAddr = "LogonByNamedUser";
		}else{
			if(isServiceUser && withServiceToken){
				loginAddr = "LogonByServiceUser";
			}else if(withServiceToken && !isServiceUser){
				loginAddr = "LogonByServiceToken";
			}else{
				loginAddr = "LogonBySystemUser";
			}
		}
		
		// Gson turns the collected parameters into a flat JSON object, which login may change
		// later.
		data = new GsonBuilder().create().toJson(parameters);
	}

	@Override
	public boolean processService() throws Exception {
		return login();
	}
	
	HttpsConnection getHttpsConnection()
	{
		return httpsConn;
	}
}
